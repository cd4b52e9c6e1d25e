/*
 * Pairs the selected movie, which may be null, with the current context unchanged.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.database.entity.MovieEntity

internal suspend fun selectedProgressArgs(
    movie: MovieEntity?,
    ctx: MovieViewModel.Ctx,
): Pair<MovieEntity?, MovieViewModel.Ctx> {
    return movie to ctx
}
