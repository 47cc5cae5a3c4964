package text

object Strings {
    /** [prefix] followed by [value]. */
    @JvmStatic fun plus(value: Any?, prefix: String) = prefix + value
}
