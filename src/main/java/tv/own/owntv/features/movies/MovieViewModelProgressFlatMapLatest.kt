package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.model.MediaType

// Emits the watch progress of all movies for the context's profile.
suspend fun MovieViewModel.progressFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    val ctx = it as MovieViewModel.Ctx
    // Observes progress for every movie of the profile at once.
    collector.emitAll(progressDao.observeForType(ctx.profileId, MediaType.MOVIE))
}
