/*
 * Builds the movie rail in a fixed order: default entries first, then the folder rail, then
 * customized categories.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

internal suspend fun movieRailItems(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    folderRail: List<LiveRailItem>,
): List<LiveRailItem> {
    // Each customized category becomes a folder entry keyed by its id, with a label of at most
    // three upper-cased characters, e.g. "Drama" gives "DRA".
    val folders = cats.applyCustomizations(cust).map { (c, folderName) ->
        LiveRailItem(
            LiveKey.Folder(c.id),
            folderName.take(3).uppercase(),
            folderName,
        )
    }
    return MovieViewModel.defaultRail + folderRail + folders
}
