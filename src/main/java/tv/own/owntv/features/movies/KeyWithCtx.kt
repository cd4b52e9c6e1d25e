package tv.own.owntv.features.movies

import tv.own.owntv.features.live.LiveKey

/**
 * Pairs the selected key with the current context.
 */
internal fun keyWithCtx(
    key: LiveKey,
    c: MovieViewModel.Ctx,
): Pair<LiveKey, MovieViewModel.Ctx> = key to c
