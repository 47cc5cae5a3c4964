package html

/** An HTML image tag showing the image at this URL. */
fun String.asHtmlImgSrcTag(): String = "<img src=\"$this\"/>"

private val entities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0")

/** The text with its HTML character references (&amp;amp;, &amp;#233;, &amp;#xE9;...) replaced by the characters. */
fun String.decodeHtmlEntities(): String = replace(Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")) { match ->
    val name = match.groupValues[1]
    when {
        name.startsWith("#x", ignoreCase = true) -> String(Character.toChars(name.substring(2).toInt(16)))
        name.startsWith("#") -> String(Character.toChars(name.substring(1).toInt()))
        else -> entities[name] ?: match.value
    }
}
