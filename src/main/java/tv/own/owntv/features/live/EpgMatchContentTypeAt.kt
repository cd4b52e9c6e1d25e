/*
 * Maps a list index to the content type of the channel at that position, via the supplied
 * function.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.EpgChannelEntity

public class EpgMatchContentTypeAt(
    private val contentType: (EpgChannelEntity) -> Any?,
    private val list: List<EpgChannelEntity>,
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType(list[index])
}
