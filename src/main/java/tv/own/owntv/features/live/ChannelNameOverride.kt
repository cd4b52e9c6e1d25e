/*
 * Swaps in a user-chosen display name for a channel whose customization key has one.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity

internal class ChannelNameOverride(private val cust: SectionCustomizations) {
    fun rename(ch: ChannelEntity): ChannelEntity {
        // With no override, the same instance is returned and nothing is copied.
        val name = cust.itemNames[CustomizeKeys.channel(ch)] ?: return ch
        return ch.copy(name = name)
    }
}
