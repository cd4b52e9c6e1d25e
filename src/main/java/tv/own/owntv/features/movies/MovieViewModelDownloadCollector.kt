/*
 * Turns each emitted download list into a map of movie downloads keyed by itemId and passes it
 * downstream.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

/** itemId → movie [DownloadEntity]. */
class MovieViewModelDownloadCollector(private val downstream: FlowCollector<Map<Long, DownloadEntity>>) :
    FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        // If two downloads share an itemId, the last one is kept.
        downstream.emit(value.filter { it.mediaType == MediaType.MOVIE }
            .associateBy { it.itemId })
    }
}
