/*
 * Forwards the count from SeriesViewModel.countFlow for the given key and context into the
 * collector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.features.live.LiveKey

internal suspend inline fun FlowCollector<Int>.countFlatMapLatest(
    model: SeriesViewModel,
    value: Pair<LiveKey, SeriesViewModel.Ctx>,
) {
    emitAll(model.countFlow(value.first, value.second))
}
