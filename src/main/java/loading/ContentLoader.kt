package loading

/** Loads content; may throw. */
fun interface ContentLoader {
    fun load()
}
