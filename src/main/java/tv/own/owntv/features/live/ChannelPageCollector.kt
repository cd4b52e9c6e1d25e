/*
 * Wraps a downstream collector so that each emitted page of channels has its hidden channels
 * removed and its custom names applied before it is passed on.
 */
package tv.own.owntv.features.live

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.database.entity.ChannelEntity

internal class ChannelPageCollector(
    private val collector: FlowCollector<PagingData<ChannelEntity>>,
    private val state: LiveViewModel.CustState,
) : FlowCollector<PagingData<ChannelEntity>> {
    override suspend fun emit(value: PagingData<ChannelEntity>) {
        var data = value
        val cust = state.cust
        val hiddenCats = state.hiddenCats
        // When there are no hidden items, names or hidden categories, the filter and renamer are
        // never built and the page is forwarded untouched.
        if (cust.hiddenItems.isNotEmpty() || cust.itemNames.isNotEmpty() || hiddenCats.isNotEmpty()) {
            val visible = VisibleChannelFilter(cust, hiddenCats)
            val renamer = ChannelNameOverride(cust)
            data = data.filter(visible::test).map(renamer::rename)
        }
        collector.emit(data)
    }
}
