/*
 * Supplies a movie paging source from the view model on each invocation, with key, context, query
 * and sort fixed at construction, so every source it creates uses the same arguments.
 */
package tv.own.owntv.features.movies

import androidx.paging.PagingSource

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Creates the paging source by delegating to `model.moviesPagingSource(...)`.
 */
internal class PagingSourceFactory(
    private val model: MovieViewModel,
    private val key: LiveKey,
    private val c: MovieViewModel.Ctx,
    private val query: String,
    private val sort: SettingsRepository.SortMode,
) : () -> PagingSource<Int, MovieEntity> {
    override fun invoke(): PagingSource<Int, MovieEntity> =
        model.moviesPagingSource(key, c, query, sort)
}
