package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.EpgChannelEntity

/**
 * Lambda wrapper for EPG match pick clicks.
 */
internal class EpgMatchPickAction(
    private val onPick: (String) -> Unit,
    private val epg: EpgChannelEntity,
) : () -> Unit {
    /**
     * Only the channel's epgChannelId reaches onPick, not the whole entity.
     */
    override fun invoke() {
        onPick(epg.epgChannelId)
    }
}
