package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

class LiveViewModelSpecialInlinedMap22(
    private val `$this_unsafeFlow`: FlowCollector<Set<Long>>,
) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        // Drops duplicate ids, keeping first-seen order: [3, 1, 3] becomes {3, 1}.
        val outcome = value.toSet()
        `$this_unsafeFlow`.emit(outcome)
    }
}
