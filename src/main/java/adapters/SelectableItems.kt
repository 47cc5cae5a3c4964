package adapters

/** An adapter whose rows can be picked or not. */
interface SelectableItems {
    fun isSelectableAt(position: Int): Boolean
}

/** An adapter that shows its current rows. */
interface CurrentItems {
    val currentItems: List<Any>
}
