/*
 * Maps a list index to the key of the channel at that position, via the supplied key function.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.EpgChannelEntity

public class EpgMatchKeyAt(
    private val key: (EpgChannelEntity) -> Any,
    private val list: List<EpgChannelEntity>,
) : (Int) -> Any {
    public override fun invoke(index: Int): Any = key(list[index])
}
