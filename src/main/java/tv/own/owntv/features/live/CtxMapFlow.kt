/*
 * Maps a flow of source lists to Ctx values that carry the fixed profile id and the source ids.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity

class CtxMapFlow(private val source: Flow<List<SourceEntity>>, private val pid: Long) : kotlinx.coroutines.flow.Flow<LiveViewModel.Ctx> {
    override suspend fun collect(collector: FlowCollector<LiveViewModel.Ctx>) {
        // Each collect builds a new CtxMapCollector, so collectors share no state.
        source.collect(CtxMapCollector(collector, pid))
    }
}
