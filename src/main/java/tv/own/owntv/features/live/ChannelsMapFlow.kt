package tv.own.owntv.features.live

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ChannelEntity

/** Maps the upstream channel paging flow through [ChannelPageCollector] using the current customization state. */
class ChannelsMapFlow(private val source: Flow<PagingData<ChannelEntity>>, private val custState: LiveViewModel.CustState) : kotlinx.coroutines.flow.Flow<PagingData<ChannelEntity>> {
    override suspend fun collect(collector: FlowCollector<PagingData<ChannelEntity>>) {
        // Each collection re-subscribes to source, and custState is fixed when constructed, so a
        // changed state needs a new flow.
        source.collect(ChannelPageCollector(collector, custState))
    }
}
