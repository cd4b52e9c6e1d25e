/*
 * Exposes id lists as sets; every `collect` re-collects upstream through a new
 * `LiveViewModelIdSetCollector`.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelIdSetMap(
    private val upstream: Flow<List<Long>>,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect(LiveViewModelIdSetCollector(collector))
    }
}
