/*
 * Turns each movie context into a stream of downloads: a negative profile id gives one empty list,
 * otherwise the download manager's stream for that profile.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

public suspend fun MovieViewModel.downloadsFlatMapLatest(collector: FlowCollector<Any?>, ctx: Any?) {
    collector.emitAll(
        if ((ctx as MovieViewModel.Ctx).profileId < 0L) {
            flowOf(emptyList<Nothing>())
        } else {
            downloadManager.observe(ctx.profileId)
        }
    )
}
