package tv.own.owntv.features.live

import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest

// Emits channels for the selected key, context, search and sort mode.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.channels
    get() = combine(selectedKey, ctx, search, sortMode, channelViewState) { key, c, s, mode, state ->
        LiveViewModel.Args(key, c, s, mode, state)
    }.flatMapLatest { (key, c, s, mode, state) ->
        Pager(
            PagingConfig(pageSize = 80, prefetchDistance = 40, initialLoadSize = 120, maxSize = 400),
            pagingSourceFactory = ChannelPagingSourceFactory(this, key, c, s, mode),
        ).flow.channelsMap(state)
    }
