package util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object TimeFormatter {
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm")

    /** An ISO local date-time from the server, as the app shows it. */
    fun format(formatter: DateTimeFormatter, time: String): String = LocalDateTime.parse(time).format(formatter)
}

fun <K, V> Map<K, V>.safeCopy(): Map<K, V> = LinkedHashMap(this)
