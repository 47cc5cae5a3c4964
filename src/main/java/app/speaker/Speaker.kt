package app.speaker

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** A speaker as the server sends it; [links] is the speaker's social-media page. */
data class Speaker(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val designation: String?,
    val company: String?,
    val links: String?,
    val description: String?,
    val sessions: List<Session> = emptyList(),
    val bookmarked: Boolean = false,
    val note: String? = null,
)

/** A session that a speaker holds. */
data class Session(val id: String, val title: String, val time: String?, val location: String?)

/** The speaker carousel's arguments: the page it opens at. */
@Parcelize
data class SpeakerListArgs(val position: Int) : ScreenArgs

/** The speaker details' arguments: the speaker shown. */
@Parcelize
data class SpeakerDetailsArgs(val speakerId: String) : ScreenArgs
