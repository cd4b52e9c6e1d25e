/*
 * Wraps a progress-list flow so that collecting it yields, for each upstream list, a map of partly
 * watched fractions through MovieViewModelProgressFractionCollector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.PlaybackProgressEntity

/** itemId → watched fraction for items that are partly played (1%–95%). */
class MovieViewModelProgressFractionMap(private val upstream: kotlinx.coroutines.flow.Flow<List<PlaybackProgressEntity>>) :
    kotlinx.coroutines.flow.Flow<Map<Long, Float>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Float>>) {
        // Upstream is collected again for each new collector.
        upstream.collect(MovieViewModelProgressFractionCollector(collector))
    }
}
