package popup

/** Dismisses what it was handed out for. */
fun interface DismissHandle {
    fun dismiss()
}
