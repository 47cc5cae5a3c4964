package app.contactlist

import app.args.ScreenArgs
import app.contactlist.viewmodel.ContactListContent
import note.EntityType
import app.network.ApiClient
import kotlinx.parcelize.Parcelize

/** Opens the contact list of [shareId] instead of the user's own share. */
@Parcelize
data class ContactListArgs(val shareId: String) : ScreenArgs

data class Contact(val id: String, val name: String)

data class Note(val entityId: String, val text: String)

data class ContactShare(val shareId: String, val contacts: List<Contact>) : ContactListContent<Contact> {
    override fun contacts() = contacts
}

class ContactRepository(private val api: ApiClient) {
    /** The contacts of [shareId], or of the user's own share if null. */
    suspend fun getContacts(shareId: String?): ContactShare = api.get("contacts" + shareId?.let { "?share=$it" }.orEmpty())

    suspend fun getNotes(shareId: String, types: Set<EntityType>): List<Note> =
        api.get("notes?share=$shareId&entityType=${types.joinToString(",")}")
}
