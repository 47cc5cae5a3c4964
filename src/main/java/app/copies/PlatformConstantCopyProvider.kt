package app.copies

/** The platform's constant texts, served with the copies under their own names. */
class PlatformConstantCopyProvider(private val copies: UiCopiesProvider) {
  fun constantText(key: String): String = copies.getCopy(key)
}
