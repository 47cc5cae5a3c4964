/*
 * Two small contracts for adapters: whether the row at a position can be picked, and which rows
 * are currently shown.
 */
package adapter

interface ItemSelectable {
    fun isSelectable(position: Int): Boolean
}

interface ItemsProvider {
    fun getItems(): List<*>
}
