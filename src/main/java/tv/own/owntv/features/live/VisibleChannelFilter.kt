/*
 * Keeps a channel only if its key is not hidden and its category, when present, is not hidden.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity

internal class VisibleChannelFilter(
    private val cust: SectionCustomizations,
    private val hiddenCats: Set<Long>,
) {
    fun test(ch: ChannelEntity): Boolean =
        CustomizeKeys.channel(ch) !in cust.hiddenItems && (ch.categoryId == null || ch.categoryId !in hiddenCats)
}
