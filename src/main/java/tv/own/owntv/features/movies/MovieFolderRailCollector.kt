/*
 * Converts each emitted folder list into rail entries built from the folders' movie item ids, and
 * forwards them downstream as one list per upstream emission.
 */
package tv.own.owntv.features.movies

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.ui.components.OwnTVIcon

// Turns favorite folders into rail items; folders without movies are skipped.
internal class MovieFolderRailCollector(
    private val collector: FlowCollector<List<LiveRailItem>>,
) : FlowCollector<List<FavoriteFolder>> {
    override suspend fun emit(value: List<FavoriteFolder>) {
        val items = value.mapNotNull { folder ->
            val ids = folder.items
                .filter { it.mediaType == MediaType.MOVIE }
                .map { it.itemId }
            if (ids.isEmpty()) {
                null
            } else {
                // The label is the first three characters of the name, upper-cased in Locale.ROOT,
                // so "Action" gives "ACT"; shorter names stay whole.
                LiveRailItem(
                    LiveKey.FavFolder(folder.id, ids),
                    folder.name.take(3).uppercase(Locale.ROOT),
                    folder.name,
                    OwnTVIcon.PLAYLIST,
                )
            }
        }
        // This emits even when every folder was dropped, so downstream receives an empty list.
        collector.emit(items)
    }
}
