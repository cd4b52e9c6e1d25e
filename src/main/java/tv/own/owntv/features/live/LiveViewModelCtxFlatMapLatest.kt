package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlin.collections.emptyList

internal class LiveViewModelCtxFlatMapLatest(private val model: LiveViewModel) {
    /**
     * Emits a single Ctx with no source ids for a negative profile id. Otherwise it emits again
     * each time that profile's sources change.
     */
    suspend operator fun invoke(collector: FlowCollector<LiveViewModel.Ctx>, value: Long) {
        // A negative profile id means no profile is selected, so there are no sources
        collector.emitAll(
            if (value < 0) flowOf(LiveViewModel.Ctx(value, emptyList())) else
                model.sourceDao.observeForProfile(value).map { sources ->
                    LiveViewModel.Ctx(value, sources.map { it.id })
                }
        )
    }
}
