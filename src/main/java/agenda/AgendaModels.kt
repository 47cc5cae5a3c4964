package agenda

import diff.DiffCallback

/** A day of the agenda's day strip. */
data class AgendaDayItem(
    val day: String,
    val isSelected: Boolean,
    val dateText: CharSequence,
    val dayText: CharSequence,
    val monthText: CharSequence,
)

class AgendaDayDiffCallback : DiffCallback<AgendaDayItem>()

/** A tap on a part ([part]) of the agenda card at adapter [position]. */
sealed class AgendaClick {
    abstract val position: Int
    abstract val part: Int

    data class Star(override val position: Int, override val part: Int) : AgendaClick()
    data class Note(override val position: Int, override val part: Int) : AgendaClick()
    data class Details(override val position: Int, override val part: Int) : AgendaClick()
}

data class PartRow(val text: String)

/** A part of an agenda session; its rows (the speakers) show while it is [expanded]. */
data class Part(
    val title: String,
    val topic: String? = null,
    val time: String,
    val location: String? = null,
    val speakers: List<String> = emptyList(),
    val starred: Boolean = false,
    val note: String = "",
    val expanded: Boolean = false,
) {
    fun topicName(): String? = topic

    fun rows(): List<PartRow> = if (expanded) speakers.map(::PartRow) else emptyList()
}

/** A session of the server's agenda. */
data class AgendaSession(val id: Long, val day: String, val start: String, val end: String, val parts: List<Part>)

sealed class CoreAgendaItem {
    /** A session card with its parts, under a header from [topicStart] to [topicEnd]. */
    data class Details(val id: Long, val parts: List<Part>, val topicStart: String, val topicEnd: String) : CoreAgendaItem()
}
