package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelSearchMap(
    private val upstream: Flow<String>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Cold flow: upstream is collected again for every collect call, through a fresh
        // TrimCollector.
        upstream.collect(TrimCollector(collector))
    }
}
