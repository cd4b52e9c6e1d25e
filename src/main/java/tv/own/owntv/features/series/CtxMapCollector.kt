package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity

// Maps a list of sources to a Ctx carrying the given pid and the source ids.
class CtxMapCollector(
    private val downstream: FlowCollector<SeriesViewModel.Ctx>,
    private val pid: Long,
) : FlowCollector<List<SourceEntity>> {
    override suspend fun emit(value: List<SourceEntity>) {
        // Ids keep the order of the source list, and an empty list still yields a Ctx with no ids.
        val ids = value.map { it.id }
        downstream.emit(SeriesViewModel.Ctx(pid, ids))
    }
}
