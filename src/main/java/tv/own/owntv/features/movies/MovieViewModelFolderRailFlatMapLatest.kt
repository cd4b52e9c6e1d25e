/*
 * Turns each movie context into a folder rail stream: a negative profile id gives one empty rail,
 * otherwise that profile's stored folders pass through MovieFolderRailFlow.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.features.live.LiveRailItem

public suspend fun MovieViewModel.folderRailFlatMapLatest(collector: FlowCollector<Any?>, ctx: Any?) {
    collector.emitAll(
        if ((ctx as MovieViewModel.Ctx).profileId < 0L) {
            flowOf(emptyList<LiveRailItem>())
        } else {
            MovieFolderRailFlow(folderStore.observe(ctx.profileId))
        }
    )
}
