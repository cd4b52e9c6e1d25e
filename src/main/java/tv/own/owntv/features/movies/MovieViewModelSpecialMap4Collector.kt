package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

/** itemId → movie [DownloadEntity]. */
class MovieViewModelSpecialMap4Collector(private val `$this_unsafeFlow`: FlowCollector<Map<Long, DownloadEntity>>) :
    FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        // Non-movie downloads are dropped. When two movie downloads share an itemId, associateBy
        // keeps the last one.
        `$this_unsafeFlow`.emit(value.filter { it.mediaType == MediaType.MOVIE }
            .associateBy { it.itemId })
    }
}
