package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import tv.own.owntv.features.live.LiveRailItem

/** Series folder rail of the current profile; empty for a negative profile id. */
class FolderRailLatest(private val model: SeriesViewModel) {

    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        it: Any?,
    ) {
        // A negative profile id emits one empty rail and completes. Otherwise the rail is rebuilt
        // on each change to that profile's folders.
        return collector.emitAll(
                if ((it as SeriesViewModel.Ctx).profileId < 0) flowOf(emptyList<LiveRailItem>())
                else SeriesFolderRailFlow(model.folderStore.observe(it.profileId)),
            )
    }

}
