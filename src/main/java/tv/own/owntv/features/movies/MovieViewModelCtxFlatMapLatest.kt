/*
 * Maps each upstream profile id to a movie context stream: a negative id gives one Ctx with an
 * empty list, while other ids follow that profile's sources through MovieCtxFlow.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

public suspend fun MovieViewModel.ctxFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    // Fails on a null or non-numeric value.
    val profileId = (it as Number).toLong()
    collector.emitAll(
        if (profileId < 0L) {
            flowOf(MovieViewModel.Ctx(profileId, emptyList()))
        } else {
            MovieCtxFlow(sourceDao.observeForProfile(profileId), profileId)
        }
    )
}
