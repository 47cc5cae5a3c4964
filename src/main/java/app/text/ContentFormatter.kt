package app.text

/** Formats a short lead text (an option's prefix) to stand out before the text it precedes. */
object ContentFormatter {
    fun format(prefix: String): CharSequence = "<b>${prefix.trim()}</b>"
}
