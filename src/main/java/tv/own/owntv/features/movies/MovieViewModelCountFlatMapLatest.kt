package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.features.live.LiveKey

// Emits the movie count for the given key and context.
suspend fun MovieViewModel.countFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    // Throws ClassCastException unless the upstream value is a Pair of key and context.
    val (key, ctx) = it as Pair<LiveKey, MovieViewModel.Ctx>
    collector.emitAll(countFlow(key, ctx))
}
