package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

// Emits the EPISODE downloads keyed by their item id.
class SeriesViewModelDownloadCollector(private val downstream: FlowCollector<Map<Long, DownloadEntity>>) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        // associateBy keeps the last download for a repeated itemId, so duplicates collapse to one
        // entry. An empty or episode-free list still emits an empty map.
        downstream.emit(value.filter { download ->
            download.mediaType == MediaType.EPISODE
        }.associateBy { download ->
            download.itemId
        })
    }
}
