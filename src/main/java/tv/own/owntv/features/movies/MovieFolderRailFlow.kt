package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.features.live.LiveRailItem

// Flow of movie rail items built from the upstream favorite folders.
internal class MovieFolderRailFlow(
    private val source: Flow<List<FavoriteFolder>>,
) : Flow<List<LiveRailItem>> {
    /**
     * Each collect starts a new upstream collection; every upstream folder list becomes one
     * emitted rail list.
     */
    override suspend fun collect(collector: FlowCollector<List<LiveRailItem>>) =
        source.collect(MovieFolderRailCollector(collector))
}
