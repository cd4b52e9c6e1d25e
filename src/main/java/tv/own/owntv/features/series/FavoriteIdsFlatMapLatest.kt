/*
 * Forwards the series favorite ids for the context's profile, as observed through favoriteDao,
 * into the collector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.model.MediaType

internal suspend inline fun FlowCollector<List<Long>>.favoriteIdsFlatMapLatest(
    model: SeriesViewModel,
    value: SeriesViewModel.Ctx,
) {
    emitAll(model.favoriteDao.observeFavoriteIds(value.profileId, MediaType.SERIES))
}
