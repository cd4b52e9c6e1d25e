package tv.own.owntv.features.series

import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.features.live.LiveRailItem

/**
 * Series folder rail flow. Maps each emitted folder list to rail entries
 * through [SeriesFolderRailCollector].
 */
class SeriesFolderRailFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<FavoriteFolder>>
) : kotlinx.coroutines.flow.Flow<List<LiveRailItem>> {

    /**
     * Each collect subscribes to the folder flow again. Every folder list it emits is mapped
     * before it reaches the given collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<LiveRailItem>>) {
        return upstream.collect(
            SeriesFolderRailCollector(
                collector
            )
        )
    }
}
