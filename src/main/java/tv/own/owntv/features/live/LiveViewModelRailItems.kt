/*
 * Builds the live section's side rail. For a profile, it combines that profile's live categories,
 * its section customizations and the favorite-folder rail items into one list. The list is rebuilt
 * whenever any of the three changes. With no profile (a negative id), the rail holds only the
 * default entries. The class holds the pure merge step that combine uses as its transform.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveViewModel.Ctx

internal class LiveViewModelRailItems {
    suspend operator fun invoke(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        folderRail: List<LiveRailItem>,
    ): List<LiveRailItem> {
        // applyCustomizations yields each remaining category paired with the name to show. Each
        // pair becomes a Folder item keyed by the category id, carrying both the abbreviated name
        // and the full name.
        val categoryItems = cats.applyCustomizations(cust).map { (c, effectiveName) ->
            LiveRailItem(
                LiveKey.Folder(c.id),
                abbreviate(effectiveName),
                effectiveName,
            )
        }
        return LiveViewModel.defaultRail + folderRail + categoryItems
    }
}

// Rail: the default entries, favorite folders that hold live channels, then the categories.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.railItems: Flow<List<LiveRailItem>>
    get() = ctx.flatMapLatest { c: Ctx ->
        if (c.profileId < 0) return@flatMapLatest flowOf(LiveViewModel.defaultRail)
        // Nothing is emitted until categories, customizations and folders have each emitted
        // once.
        combine(
            categoryDao.observe(c.sourceIds, MediaType.LIVE),
            custom,
            LiveFolderRailFlow(liveFolderRail),
            LiveViewModelRailItems()::invoke,
        )
    }
