package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect starts a new upstream collection through its own collector.
 */
class SeriesViewModelSpecialMap2(private val upstream: Flow<*>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect { collector.setMapCollector(it as List<Long>) }
    }
}
