/*
 * Orders channels descending by catchup, since the arguments are passed to compareValues swapped.
 */
package tv.own.owntv.features.epg

import java.util.Comparator

import tv.own.owntv.core.database.entity.ChannelEntity

internal class ChannelCatchupComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int =
        compareValues(b.catchup, a.catchup)
}
