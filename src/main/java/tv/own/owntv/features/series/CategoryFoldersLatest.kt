/*
 * Turns a SeriesViewModel.Ctx into the series category-folder data and emits all of it into the
 * given collector; the argument must be a Ctx, or the cast throws.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.core.model.MediaType

/** Combined (categories, customization, counts) for the current profile's sources. */
class CategoryFoldersLatest(private val model: SeriesViewModel) {

    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        it: Any?,
    ) {
        // A negative profile id gives one pair of an empty list and an empty count map; otherwise
        // buildCategoryFolders runs again whenever the categories, the profile's customization or
        // the counts for the context's sources emit.
        return collector.emitAll(
                if ((it as SeriesViewModel.Ctx).profileId < 0)
                    flowOf(emptyList<Nothing>() to emptyMap<Long, Int>())
                else combine(
                    model.categoryDao.observe(it.sourceIds, MediaType.SERIES),
                    model.customize.observe(it.profileId, MediaType.SERIES),
                    model.seriesDao.categoryCounts(it.sourceIds),
                    ::buildCategoryFolders,
                ),
            )
    }

}
