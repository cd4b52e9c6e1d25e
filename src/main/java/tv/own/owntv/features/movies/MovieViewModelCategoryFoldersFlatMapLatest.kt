/*
 * Builds the movie root folder grid from the profile's categories, customizations and per-category
 * movie counts: visible categories in customized order, empty ones dropped, each tagged with its
 * custom folder, reordered by folder when grouping is on, and given a source id when categories
 * span several sources.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType

public suspend fun MovieViewModel.categoryFoldersFlatMapLatest(collector: FlowCollector<Any?>, ctx: Any?) {
    collector.emitAll(
        if ((ctx as MovieViewModel.Ctx).profileId < 0L) {
            // Negative profile ids emit an empty folder list.
            flowOf(emptyList<VisibleCategory>())
        } else {
            // Nothing emits until categories, customizations and counts have each produced a
            // value.
            combine(
                categoryDao.observe(ctx.sourceIds, MediaType.MOVIE),
                customize.observe(ctx.profileId, MediaType.MOVIE),
                movieDao.categoryCounts(ctx.sourceIds)
            ) { all: List<CategoryEntity>, cust: SectionCustomizations, counts: Map<Long, Int> ->
                visibleCategoryItems(all, cust).mapNotNull { (category, name) ->
                    val movieCount = counts[category.id] ?: 0
                    // A category missing from counts counts as 0, so it is dropped along with
                    // categories that have no movies.
                    if (movieCount == 0) null
                    else VisibleCategory(CategoryOption(category.id, name), movieCount, all.groupingKey(cust, category))
                }.withFolders(cust).withSourceInfo(all.foldersBySource(cust))
            }
        }
    )
}
