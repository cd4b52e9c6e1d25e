package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.DownloadEntity

/** itemId → movie [DownloadEntity]. */
class MovieViewModelSpecialMap4(private val thisUnsafeTransform: kotlinx.coroutines.flow.Flow<List<DownloadEntity>>) :
    kotlinx.coroutines.flow.Flow<Map<Long, DownloadEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, DownloadEntity>>) {
        // Every collector restarts the upstream collection and gets one map for each emitted
        // download list.
        thisUnsafeTransform.collect(MovieViewModelSpecialMap4Collector(collector))
    }
}
