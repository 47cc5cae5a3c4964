package app.list

/** A list whose items others (decorations) read. */
interface ItemAware {
    fun getCurrentItems(): List<*>
}

/** A list that tells section headers from rows. */
interface ItemDecorAware {
    fun isHeaderAt(position: Int): Boolean
}
