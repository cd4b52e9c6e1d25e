package tv.own.owntv.features.series

import tv.own.owntv.features.live.LiveKey

// Pairs the selected rail key with the current context.
internal fun toKeyAndCtx(
    key: LiveKey,
    c: SeriesViewModel.Ctx,
): Pair<LiveKey, SeriesViewModel.Ctx> = key to c
