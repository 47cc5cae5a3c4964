package app.selection

import diff.DiffCallback
import model.SelectionItem

/** A tap on a selection row: the organisation row, or a participant's note or star. */
sealed class SelectionClick(val position: Int) {
    class Org(position: Int) : SelectionClick(position)
    class Note(position: Int) : SelectionClick(position)
    class Star(position: Int) : SelectionClick(position)
}

class SelectionDiffCallback : DiffCallback<SelectionItem>()
