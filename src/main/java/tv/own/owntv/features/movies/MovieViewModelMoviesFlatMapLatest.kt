package tv.own.owntv.features.movies

import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the paged movie list for the current key, context, search text and sort mode.
suspend fun MovieViewModel.moviesFlatMapLatest(collector: FlowCollector<Any?>, it: Any?) {
    val (key, ctx, search, sort) = it as MovieViewModel.Args
    // Keeps at most 300 items (five pages of 60). Paging requires maxSize of at least pageSize
    // plus twice prefetchDistance, here 120.
    collector.emitAll(Pager(
        config = PagingConfig(pageSize = 60, prefetchDistance = 30, initialLoadSize = 90, maxSize = 300),
        pagingSourceFactory = { moviesPagingSource(key, ctx, search, sort) },
    ).flow)
}
