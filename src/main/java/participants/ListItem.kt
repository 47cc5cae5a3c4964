package participants

import diff.DiffCallback

/** A row of the add-participant list: an organisation's header or one of its people. */
sealed class ListItem(val isSelectable: Boolean, val viewType: Int) {
    data class OrgItem(val name: String, val logoUrl: String?) : ListItem(false, 101)

    data class ParticipantItem(val id: Long, val photoUrl: String?, val name: String, val jobTitle: String?, val status: ConnectionStatus, val isLast: Boolean) :
        ListItem(true, 102)
}

class ListItemDiffCallback : DiffCallback<ListItem>()

/** Organisations with the people one may add, as the server sends them. */
data class CandidateOrg(val name: String, val logoUrl: String?, val people: List<Candidate>)

data class Candidate(val id: Long, val name: String, val jobTitle: String?, val photoUrl: String?, val status: ConnectionStatus)

fun List<CandidateOrg>.toListItems(): List<ListItem> = flatMap { org ->
    listOf(ListItem.OrgItem(org.name, org.logoUrl)) +
        org.people.mapIndexed { i, p -> ListItem.ParticipantItem(p.id, p.photoUrl, p.name, p.jobTitle, p.status, i == org.people.lastIndex) }
}
