/*
 * Turns each movie context into rail items, and negative profiles get only the default rail.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

public suspend fun MovieViewModel.railItemsFlatMapLatest(collector: FlowCollector<Any?>, ctx: Any?) {
    collector.emitAll(
        if ((ctx as MovieViewModel.Ctx).profileId < 0L) {
            flowOf(MovieViewModel.defaultRail)
        } else {
            // Once all three streams have emitted, any change in the sources' movie categories,
            // the profile's movie customizations or the folder rail rebuilds the items through
            // movieRailItems.
            combine(
                categoryDao.observe(ctx.sourceIds, MediaType.MOVIE),
                customize.observe(ctx.profileId, MediaType.MOVIE),
                movieFolderRail,
                ::movieRailItems
            )
        }
    )
}
