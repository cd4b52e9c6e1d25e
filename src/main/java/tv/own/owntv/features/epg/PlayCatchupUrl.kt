package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** Resolve the catch-up URL for a programme on a channel. */
internal suspend fun playCatchupUrl(
    model: EpgViewModel,
    channel: ChannelEntity,
    programme: EpgProgrammeEntity,
): String? = model.catchupUrlFor(channel, programme)
