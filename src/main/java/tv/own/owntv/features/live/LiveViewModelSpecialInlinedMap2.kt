package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelSpecialInlinedMap2(
    private val `$this_unsafeTransform`: Flow<List<Long>>,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // Cold flow: upstream is collected again for every collect call, emitting each list as a
        // set.
        `$this_unsafeTransform`.collect(LiveViewModelSpecialInlinedMap22(collector))
    }
}
