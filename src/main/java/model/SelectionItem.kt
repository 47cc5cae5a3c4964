package model

/** A row of the selection list: an organisation (101) or a participant (102). */
sealed class SelectionItem {
    open fun isSelectable() = true

    abstract fun viewType(): Int

    data class Org(val name: String, val logoUrl: String?, val selected: Boolean, val level: String?, val hideTransparent: Boolean) : SelectionItem() {
        override fun viewType() = 101
    }

    /** A participant; [bookmarked] (the star) marks the selected ones. */
    data class Attendee(val bookmarked: Boolean, val hasNote: Boolean, val name: String, val company: String?, val photoUrl: String?) : SelectionItem() {
        override fun viewType() = 102
    }
}
