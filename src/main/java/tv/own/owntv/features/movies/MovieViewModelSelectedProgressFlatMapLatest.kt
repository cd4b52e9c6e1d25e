package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.model.MediaType

// Emits the watch progress of the selected movie, or null when no movie is selected.
suspend fun MovieViewModel.selectedProgressFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    val (movie, ctx) = it as Pair<MovieEntity?, MovieViewModel.Ctx>
    // With no selection, flowOf(null) emits one null and completes, so downstream gets a value
    // instead of waiting indefinitely.
    collector.emitAll(if (movie == null) flowOf(null)
               else progressDao.observe(ctx.profileId, MediaType.MOVIE, movie.id))
}
