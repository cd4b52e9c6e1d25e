/*
 * Turns each emitted id list into a set, dropping duplicates, and forwards it downstream.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelIdSetCollector(
    private val downstream: FlowCollector<Set<Long>>,
) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        downstream.emit(value.toSet())
    }
}
