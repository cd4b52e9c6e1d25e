package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.SourceEntity

// Maps each list of sources to a Ctx holding the profile id and the source ids.
internal class MovieCtxCollector(
    private val collector: FlowCollector<MovieViewModel.Ctx>,
    private val pid: Long,
) : FlowCollector<List<SourceEntity>> {
    override suspend fun emit(value: List<SourceEntity>) {
        // Ids keep the upstream source order; an empty source list still emits a Ctx with no ids.
        collector.emit(MovieViewModel.Ctx(pid, value.map { it.id }))
    }
}
