/*
 * Emits the initial stream event to the given collector.
 */
package app.contactlist.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun StateCollectorCoroutine(
    flowCollector: FlowCollector<DataStreamEvent>
) {
    flowCollector.emit(DataStreamEvent.Initial)
}
