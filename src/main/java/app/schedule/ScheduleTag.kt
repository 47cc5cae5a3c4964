package app.schedule

import com.shoptalk.eu.mobile.R

/** A sub-type tag: its copy, text colour (-1: the theme's primaryDarkBg) and background. */
data class ScheduleTag(val copyKey: Any?, val textColorRes: Int?, val backgroundRes: Int?) {
    companion object {
        /** The tag of the server's tag name, if the app knows it. */
        fun of(name: String?): ScheduleTag? = when (name) {
            "VIRTUAL" -> ScheduleTag(name, R.color.blue_680, R.drawable.bg_tag_blue)
            "PRIORITY" -> ScheduleTag(name, -1, R.drawable.bg_tag_primary)
            else -> null
        }
    }
}
