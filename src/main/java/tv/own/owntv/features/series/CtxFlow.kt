package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity

// Flow that maps each emitted source list to a Ctx.
class CtxFlow(
    private val source: Flow<List<SourceEntity>>,
    private val pid: Long,
) : Flow<SeriesViewModel.Ctx> {
    /**
     * Each collect subscribes to the source again and emits one Ctx per source list.
     */
    override suspend fun collect(collector: FlowCollector<SeriesViewModel.Ctx>) {
        source.collect(CtxMapCollector(collector, pid))
    }
}
