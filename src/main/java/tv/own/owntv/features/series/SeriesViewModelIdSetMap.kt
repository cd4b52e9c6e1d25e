/*
 * Wraps a flow of Long lists as a flow of Long sets and stays idle until collected.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesViewModelIdSetMap(private val upstream: Flow<List<Long>>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // Each upstream list is passed to setMapCollector, an extension called on the downstream
        // collector.
        upstream.collect { collector.setMapCollector(it) }
    }
}
