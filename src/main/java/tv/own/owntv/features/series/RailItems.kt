/*
 * Assembles the series rail in a fixed order: the default entries, then the given folder rail,
 * then one folder entry for each customized category.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

// Builds the full rail: default entries, the folder rail, then the customized categories.
internal fun buildRailItems(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    folderRail: List<LiveRailItem>,
): List<LiveRailItem> {
    // The short tag is the first three characters of the customized name, uppercased, so "drama"
    // gives "DRA"; names shorter than three characters stay whole.
    return SeriesViewModel.defaultRail + folderRail + applyCustomizations(cats, cust).map { (c, s) ->
        LiveRailItem(
            LiveKey.Folder(c.id),
            s.take(3).uppercase(),
            s,
        )
    }
}
