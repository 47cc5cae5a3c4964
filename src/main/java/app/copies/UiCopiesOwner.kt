package app.copies

/** A screen that holds the copies provider. */
interface UiCopiesOwner {
    val uiCopiesProvider: UiCopiesProvider
}
