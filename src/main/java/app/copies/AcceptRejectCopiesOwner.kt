package app.copies

/** A screen that holds the copies provider. */
interface AcceptRejectCopiesOwner {
    val uiCopiesProvider: UiCopiesProvider
}
