/*
 * Single-channel form of the bulk matcher: candidates are prepared afresh on every call, and null
 * comes back when the matcher finds no match.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.epg.EpgMatcher

/** Best EPG match for a single channel among the candidates. */
internal fun autoMatchOneBest(
    candidates: List<EpgChannelEntity>,
    channel: ChannelEntity,
): EpgMatcher.Result? {
    val prepared = EpgMatcher.prepare(candidates.map { EpgMatcher.Candidate(it.epgChannelId, it.displayName) })
    return EpgMatcher.bestEpgMatchPrepared(channel.name, prepared)
}
