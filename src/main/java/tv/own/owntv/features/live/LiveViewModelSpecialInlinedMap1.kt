package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelSpecialInlinedMap1(
    private val `$this_unsafeTransform`: Flow<*>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Cold flow: upstream is collected again for every collect call, through a fresh
        // LiveViewModelSpecialInlinedMap12.
        `$this_unsafeTransform`.collect(TrimCollector(collector))
    }
}
