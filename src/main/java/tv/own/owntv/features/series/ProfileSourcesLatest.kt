/*
 * Maps a profile id to a flow of SeriesViewModel.Ctx values that pair that id with the ids of its
 * sources.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class ProfileSourcesLatest(private val model: SeriesViewModel) {

    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        it: Any?,
    ) {
        // A negative id emits one Ctx with no sources; otherwise each change to the profile's
        // sources emits a new Ctx, e.g. sources 4 and 9 give Ctx(id, [4, 9]).
        return collector.emitAll(
                if ((it as Long) < 0) flowOf(SeriesViewModel.Ctx(it, emptyList())) else model.sourceDao
                    .observeForProfile(it).map { s -> SeriesViewModel.Ctx(it, s.map { x -> x.id }) },
            )
    }

}
