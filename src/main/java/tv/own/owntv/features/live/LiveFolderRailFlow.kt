/*
 * Exposes favorite folders as a flow of live rail item lists, built lazily on each collection.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.FavoriteFolder

class LiveFolderRailFlow(private val source: Flow<List<FavoriteFolder>>) : kotlinx.coroutines.flow.Flow<List<LiveRailItem>> {
    override suspend fun collect(collector: FlowCollector<List<LiveRailItem>>) {
        // Each collect subscribes to the source again through a fresh collector.
        source.collect(LiveFolderRailCollector(collector))
    }
}
