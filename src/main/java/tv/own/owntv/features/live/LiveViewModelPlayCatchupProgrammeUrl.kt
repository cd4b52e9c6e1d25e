/*
 * Builds the catch-up playback URL for one programme on one channel. It loads the channel's source
 * and the configured catch-up time zone, then passes both to CatchupUrl.forSource.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.CatchupUrl

internal class LiveViewModelPlayCatchupProgrammeUrl(
    private val model: LiveViewModel,
    private val ch: ChannelEntity,
    private val programme: EpgProgrammeEntity,
) {
    suspend operator fun invoke(): String? {
        // If the channel's source can no longer be found, there is no URL, so the result is null.
        val source = model.sourceDao.getById(ch.sourceId) ?: return null
        val tz = model.settings.resolveCatchupTimeZone()
        return CatchupUrl.forSource(ch, programme, source, tz, model.xtreamClient)
    }
}
