package app.listitems

interface ItemListSource {
    fun getCurrentItems(): List<Any>
}

/** Which rows of a list are items (selectable) rather than section headers. */
interface ItemSelectionCallbacks {
    fun isItemSelectable(position: Int): Boolean
}
