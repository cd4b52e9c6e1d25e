/*
 * Wraps a download-list flow so that collecting it runs each list through
 * MovieViewModelDownloadCollector, giving movie-only maps keyed by itemId.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity

/** itemId → movie [DownloadEntity]. */
class MovieViewModelDownloadMap(private val upstream: kotlinx.coroutines.flow.Flow<List<DownloadEntity>>) :
    kotlinx.coroutines.flow.Flow<Map<Long, DownloadEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, DownloadEntity>>) {
        // Each collect call collects upstream again.
        upstream.collect(MovieViewModelDownloadCollector(collector))
    }
}
