/*
 * Hides recently watched channels according to the live section's customizations, then applies any
 * custom channel names.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.ChannelEntity

internal class LiveViewModelRecentlyWatched {
    suspend operator fun invoke(
        list: List<ChannelEntity>,
        cs: LiveViewModel.CustState,
    ): List<ChannelEntity> = list
        .filterNot {
            // A channel is dropped if its own key is hidden or if its category is hidden. A
            // channel with a null category id can only be hidden by its own key.
            cs.cust.hiddenItems.containsKey(CustomizeKeys.channel(it)) ||
                (it.categoryId != null && it.categoryId in cs.hiddenCats)
        }
        .map { ch ->
            val rename = cs.cust.itemNames[CustomizeKeys.channel(ch)]
            // A channel with no rename passes through unchanged.
            if (rename != null) ch.copy(name = rename) else ch
        }
}
