package tv.own.owntv.features.series

import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * Series folder rail collector. Maps folders to rail entries: only series
 * members count; a folder with no series members yields no rail entry.
 */
class SeriesFolderRailCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<LiveRailItem>>
) : kotlinx.coroutines.flow.FlowCollector<List<FavoriteFolder>> {

    override suspend fun emit(value: List<FavoriteFolder>) {

        // Folders keep their order, and each label is the first three letters of the name in upper
        // case, e.g. "Drama" gives "DRA".
        return downstream.emit(
        value.mapNotNull { f ->
            val ids = f.items.filter { it.mediaType == MediaType.SERIES }.map { it.itemId }
            // A folder without series items is dropped, so the rail can be shorter than the folder
            // list.
            if (ids.isEmpty()) null
            else LiveRailItem(
                LiveKey.FavFolder(f.id, ids),
                f.name.take(3).uppercase(),
                f.name,
                OwnTVIcon.PLAYLIST
            )
        }
    )

    }

}
