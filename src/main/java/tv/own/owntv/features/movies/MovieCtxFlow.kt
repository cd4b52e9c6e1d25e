package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.SourceEntity

// Flow of Ctx built from the upstream list of sources.
internal class MovieCtxFlow(
    private val source: Flow<List<SourceEntity>>,
    private val pid: Long,
) : Flow<MovieViewModel.Ctx> {
    /**
     * Each collect starts a new upstream collection, tagging every emitted source list with the
     * same pid.
     */
    override suspend fun collect(collector: FlowCollector<MovieViewModel.Ctx>) =
        source.collect(MovieCtxCollector(collector, pid))
}
