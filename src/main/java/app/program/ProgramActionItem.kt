package app.program

/** A tile in a program card's action grid. */
data class ProgramActionItem(val iconSize: Number, val textSize: Float, val title: CharSequence, val imageRes: Int)
