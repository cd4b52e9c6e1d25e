/*
 * Converts each emitted list of favorite folders into live rail items, keeping the folders' order.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.ui.components.OwnTVIcon

/** Builds one rail item per favorite folder that contains live items; folders without any are skipped. */
class LiveFolderRailCollector(
    private val downstream: FlowCollector<List<LiveRailItem>>
) : kotlinx.coroutines.flow.FlowCollector<List<FavoriteFolder>> {
    override suspend fun emit(value: List<FavoriteFolder>) {
        // mapNotNull drops the null from folders without live items, so the output can be shorter
        // than the input.
        val items = value.mapNotNull { folder ->
            val ids = folder.items.filter { item -> item.mediaType == MediaType.LIVE }.map { item -> item.itemId }
            // A folder holding only non-live items, such as two movies, yields no rail item.
            if (ids.isEmpty()) {
                null
            } else {
                // The key carries only the live item ids, and the full name goes next to its
                // abbreviation.
                LiveRailItem(
                    LiveKey.FavFolder(folder.id, ids),
                    abbreviate(folder.name),
                    folder.name,
                    OwnTVIcon.PLAYLIST
                )
            }
        }
        // An empty list is still emitted when no folder qualifies.
        downstream.emit(items)
    }
}
