package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity

internal class LiveViewModelRailItems {
    suspend operator fun invoke(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        folderRail: List<LiveRailItem>,
    ): List<LiveRailItem> {
        // Each category keeps its customized name in full and gets an abbreviated label.
        val categoryItems = cats.applyCustomizations(cust).map { (c, effectiveName) ->
            LiveRailItem(
                LiveKey.Folder(c.id),
                abbreviate(effectiveName),
                effectiveName,
            )
        }
        // Rail order is fixed: default entries first, then folders, then categories.
        return LiveViewModel.defaultRail + folderRail + categoryItems
    }
}
