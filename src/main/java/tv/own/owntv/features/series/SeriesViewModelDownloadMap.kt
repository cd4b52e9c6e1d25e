/*
 * Adapts a flow of download lists into a flow of Long-keyed maps, and does no work until something
 * collects it.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity

class SeriesViewModelDownloadMap(private val upstream: Flow<List<DownloadEntity>>) : Flow<Map<Long, DownloadEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, DownloadEntity>>) {
        // Each downstream collect starts a new upstream collection, and every emission goes
        // through a SeriesViewModelDownloadCollector built around the downstream collector.
        upstream.collect(SeriesViewModelDownloadCollector(collector))
    }
}
