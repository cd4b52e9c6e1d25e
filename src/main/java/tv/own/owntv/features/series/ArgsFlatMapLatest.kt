/*
 * Builds a paged stream of series rows for one Args value and forwards it to the collector. The
 * Pager calls the lambda for each new paging source, so every source comes fresh from
 * SeriesPagingSourceFactory.
 */
package tv.own.owntv.features.series

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.database.entity.SeriesEntity

internal suspend inline fun FlowCollector<PagingData<SeriesEntity>>.argsFlatMapLatest(
    model: SeriesViewModel,
    value: SeriesViewModel.Args,
) {
    // Components are read in Args declaration order and passed to the factory in that same order.
    val (key, ctx, s, mode) = value
    // A new pager is built for every key/context/query/sort combination.
    emitAll(
        Pager(
            PagingConfig(
                pageSize = 60,
                prefetchDistance = 30,
                initialLoadSize = 90,
                maxSize = 300,
            )
        ) { SeriesPagingSourceFactory(model, key, ctx, s, mode)() }.flow
    )
}
