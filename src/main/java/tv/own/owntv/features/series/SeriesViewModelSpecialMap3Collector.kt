package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

// Emits the EPISODE downloads keyed by their item id.
class SeriesViewModelSpecialMap3Collector(private val downstream: FlowCollector<Map<Long, DownloadEntity>>) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        val episodes = value.filter { download ->
            download.mediaType == MediaType.EPISODE
        }
        // associateBy keeps the last download for a repeated itemId, so duplicates collapse to one
        // entry.
        val map = episodes.associateBy { download ->
            download.itemId
        }
        // An empty or episode-free list still emits an empty map.
        downstream.emit(map)
    }
}
