/*
 * Builds series rail items for a context from the sources' series categories, the profile's series
 * customization and the series folder rail, joined through buildRailItems.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.core.model.MediaType

class RailItemsLatest(private val model: SeriesViewModel) {

    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        it: Any?,
    ) {
        // A negative profile id emits SeriesViewModel.defaultRail once; otherwise nothing comes
        // until all three flows have emitted, then each later emission of any of them rebuilds the
        // list.
        return collector.emitAll(
                if ((it as SeriesViewModel.Ctx).profileId < 0) flowOf(SeriesViewModel.defaultRail)
                else combine(
                    model.categoryDao.observe(it.sourceIds, MediaType.SERIES),
                    model.customize.observe(it.profileId, MediaType.SERIES),
                    model.seriesFolderRail,
                    ::buildRailItems,
                ),
            )
    }

}
