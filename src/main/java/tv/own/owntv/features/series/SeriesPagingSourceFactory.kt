/*
 * Captures one rail key, context, query and sort mode so the view model can build a series paging
 * source from them on demand.
 */
package tv.own.owntv.features.series

import androidx.paging.PagingSource
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.settings.data.SettingsRepository

// Creates the series paging source for the given arguments.
internal class SeriesPagingSourceFactory(
    private val viewModel: SeriesViewModel,
    private val key: LiveKey,
    private val ctx: SeriesViewModel.Ctx,
    private val query: String,
    private val sort: SettingsRepository.SortMode,
) : () -> PagingSource<Int, SeriesEntity> {

    /**
     * Each call builds a new source, since Paging needs a fresh one after invalidation.
     */
    override fun invoke(): PagingSource<Int, SeriesEntity> = viewModel.pagingSource(key, ctx, query, sort)
}
