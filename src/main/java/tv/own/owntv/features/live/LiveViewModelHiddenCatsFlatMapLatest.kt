/*
 * Turns a profile context into the set of live category ids the user has hidden, for use as a
 * flatMapLatest step. A negative profile id yields one empty set; otherwise the set is rebuilt
 * whenever the categories or model.custom change.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.model.MediaType
import kotlin.collections.emptySet

internal class LiveViewModelHiddenCatsFlatMapLatest(private val model: LiveViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Set<Long>>, ctx: LiveViewModel.Ctx) {
        // combine waits until both the category query and model.custom have emitted before it
        // produces the first set.
        collector.emitAll(
            if (ctx.profileId < 0) flowOf<Set<Long>>(emptySet()) else combine(
                model.categoryDao.observe(ctx.sourceIds, MediaType.LIVE),
                model.custom,
            ) { cats, cust ->
                // Ids of the categories the user has hidden
                cats
                    .filter { cust.hiddenItems.containsKey(CustomizeKeys.category(it)) }
                    .map { it.id }
                    .toSet()
            }
        )
    }
}
