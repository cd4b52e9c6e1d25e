package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// A negative profile id means no profile is selected, so no downloads are observed.
internal suspend inline fun FlowCollector<List<*>>.downloadsFlatMapLatest(
    model: SeriesViewModel,
    value: SeriesViewModel.Ctx,
) {
    // Zero counts as a valid profile; only negative ids fall back to a single empty list.
    emitAll(
        if (value.profileId < 0L) flowOf(emptyList())
        else model.downloadManager.observe(value.profileId)
    )
}
