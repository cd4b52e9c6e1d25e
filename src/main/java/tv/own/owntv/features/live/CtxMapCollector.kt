package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity

/** Turns each emitted source list into a [LiveViewModel.Ctx] holding the profile id and the source ids. */
class CtxMapCollector<T>(
    private val downstream: FlowCollector<LiveViewModel.Ctx>,
    private val pid: Long
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // These casts throw ClassCastException on a non-list value or a non-SourceEntity element;
        // an empty list gives empty ids.
        val ids = (value as List<*>).map { (it as SourceEntity).id }
        downstream.emit(LiveViewModel.Ctx(pid, ids))
    }
}
