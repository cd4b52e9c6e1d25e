package tv.own.owntv.features.movies

import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Assembles `MovieViewModel.Args` from the key, context, query and sort mode.
 */
internal fun makeMovieArgs(
    key: LiveKey,
    c: MovieViewModel.Ctx,
    query: String,
    sort: SettingsRepository.SortMode,
): MovieViewModel.Args = MovieViewModel.Args(key, c, query, sort)
