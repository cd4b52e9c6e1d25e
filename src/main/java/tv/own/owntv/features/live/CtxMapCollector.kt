package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity

/** Turns each emitted source list into a [LiveViewModel.Ctx] holding the profile id and the source ids. */
class CtxMapCollector(
    private val downstream: FlowCollector<LiveViewModel.Ctx>,
    private val pid: Long
) : kotlinx.coroutines.flow.FlowCollector<List<SourceEntity>> {
    override suspend fun emit(value: List<SourceEntity>) {
        // An empty list gives empty ids.
        val ids = value.map { it.id }
        downstream.emit(LiveViewModel.Ctx(pid, ids))
    }
}
