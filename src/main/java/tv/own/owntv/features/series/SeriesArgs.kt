package tv.own.owntv.features.series

import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.settings.data.SettingsRepository

// Combines the rail key, context, query and sort mode into paging arguments.
internal fun toSeriesArgs(
    key: LiveKey,
    c: SeriesViewModel.Ctx,
    query: String,
    sort: SettingsRepository.SortMode,
): SeriesViewModel.Args = SeriesViewModel.Args(key, c, query, sort)
