package app.copies

/** Copy keys of a dialog's one button. */
enum class DialogButton { CLOSE, OK }
