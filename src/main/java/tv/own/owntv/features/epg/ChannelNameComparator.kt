/*
 * Orders channels alphabetically by name, ignoring case by lowercasing both names before
 * comparing.
 */
package tv.own.owntv.features.epg

import java.util.Comparator

import tv.own.owntv.core.database.entity.ChannelEntity

internal class ChannelNameComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
