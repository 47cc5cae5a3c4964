package app.copies

/** The platform's constant texts, served with the copies under their own names. */
class PlatformConstantCopyProvider(private val copies: UiCopiesProvider) {
    fun constantText(key: String): String = copies.getCopy(key)

    /** A constant of [group], served as "group.key". */
    fun constantText(group: String, key: String): String = copies.getCopy("$group.$key")
}
