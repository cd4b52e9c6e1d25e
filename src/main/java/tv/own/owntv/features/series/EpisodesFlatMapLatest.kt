/*
 * Streams a series' episodes from seriesDao into the collector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity

internal suspend inline fun FlowCollector<List<EpisodeEntity>>.episodesFlatMapLatest(
    model: SeriesViewModel,
    value: SeriesEntity?,
) {
    // flowOf(emptyList()) emits once and completes, so a null series yields exactly one empty
    // list.
    emitAll(
        if (value == null) flowOf(emptyList())
        else model.seriesDao.episodesBySeries(value.id)
    )
}
