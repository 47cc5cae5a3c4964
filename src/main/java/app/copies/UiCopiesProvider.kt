package app.copies

import app.network.ApiClient

/**
 * The UI texts that the server serves for the registration's language (the lang header), by key
 * name. A key is any enum of copy keys; texts with format arguments are filled in.
 */
class UiCopiesProvider(private val api: ApiClient) {
    @Volatile
    private var copies: Map<String, String> = emptyMap()

    /** Fetches the texts; blocking, so called off the main thread. */
    fun load() {
        copies = api.call("GET", "copies", null, Map::class.java)
    }

    fun getCopy(key: Any, vararg args: Any?): String {
        val text = copies[(key as? Enum<*>)?.name ?: key.toString()].orEmpty()
        return if (args.isEmpty()) text else text.format(*args)
    }

    operator fun get(key: Any, vararg args: Any?): String = getCopy(key, *args)

    /** The text for [quantity]: a copy "one|other" gives its first form for 1, else its last. */
    fun getQuantityCopy(key: Any, quantity: Int): String =
        getCopy(key).split('|').let { if (quantity == 1) it.first() else it.last() }.format(quantity)
}
