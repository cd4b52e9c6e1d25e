/*
 * Maps each playback-progress list to itemId-to-fraction pairs for partly played items, and skips
 * entries whose duration is not positive.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.PlaybackProgressEntity

/** itemId → watched fraction for items that are partly played (1%–95%). */
class MovieViewModelProgressFractionCollector(private val downstream: FlowCollector<Map<Long, Float>>) :
    FlowCollector<List<PlaybackProgressEntity>> {
    override suspend fun emit(value: List<PlaybackProgressEntity>) {
        downstream.emit(value.mapNotNull { p ->
            if (p.durationMs <= 0L) return@mapNotNull null
            val f = p.positionMs.toFloat() / p.durationMs
            // Both ends are inclusive: 30000 of 120000 ms gives 0.25 and is kept, while 118000
            // gives about 0.983 and is dropped.
            if (f in 0.01f..0.95f) p.itemId to f else null
        }.toMap())
    }
}
