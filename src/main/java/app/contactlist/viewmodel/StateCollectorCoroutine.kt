package app.contactlist.viewmodel

import hv.g_2

/**
 * Emits exactly one DataStreamEvent.Initial and nothing else.
 */
internal suspend fun StateCollectorCoroutine(
    flowCollector: g_2<DataStreamEvent>
) {
    flowCollector.c(DataStreamEvent.Initial)
}
