package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.model.MediaType

// Emits the favorite movie ids of the context's profile.
suspend fun MovieViewModel.favoriteIdsFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    val ctx = it as MovieViewModel.Ctx
    // Only movie favorites are returned, scoped to the context's profile.
    collector.emitAll(favoriteDao.observeFavoriteIds(ctx.profileId, MediaType.MOVIE))
}
