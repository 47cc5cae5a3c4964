package scheduling

import app.common.ui.Wrapper
import com.shoptalk.eu.mobile.R

enum class SchedulingStrings { YOU_HAVE_SCHEDULED_MEETING }

/** The server's tag of a video option, shown as a coloured dot. */
enum class VideoTag(val colorRes: Int) {
    RECOMMENDED(R.color.green_170),
    EXTERNAL(R.color.video_tag_orange),
}

data class VideoOption(val id: Long, val label: String, val tag: Wrapper<VideoTag>)

/** One video option as its cell shows it: chosen, and whether a choice is being sent. */
data class VideoCellViewModel(val data: VideoOption, val selectedBackground: Boolean, val loading: Boolean)
