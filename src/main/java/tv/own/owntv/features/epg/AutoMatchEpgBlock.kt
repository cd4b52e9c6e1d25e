/*
 * Matches live channels from the given playlists to EPG candidates by name, saving confident
 * matches as customizations and returning weaker ones for review. Candidates are prepared once,
 * channels already matched, hidden or carrying a known EPG id are skipped, and matches are written
 * only after the whole scan.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.epg.EpgMatcher
import tv.own.owntv.core.model.MediaType

internal class AutoMatchEpgBlock(
    private val model: EpgViewModel,
    private val pid: Long,
    private val playlistIds: List<Long>,
    private val candidates: List<EpgChannelEntity>,
    private val knownIds: Set<String>,
    private val cust: SectionCustomizations,
) {
    suspend fun run(): Pair<Int, List<EpgViewModel.EpgMatchSuggestion>> {
        val prepared = EpgMatcher.prepare(candidates.map { EpgMatcher.Candidate(it.epgChannelId, it.displayName) })
        val chans = model.channelDao.allForSources(playlistIds, 20000)
        var applied = 0
        val toApply = ArrayList<Pair<String, String>>()
        val review = ArrayList<EpgViewModel.EpgMatchSuggestion>()
        for (ch in chans) {
            val key = CustomizeKeys.channel(ch)
            if (key in cust.epgMatches || key in cust.hiddenItems) continue
            val tvg = ch.epgChannelId?.trim()?.lowercase()
            // Ids are trimmed and lowercased first, so only lowercased entries in knownIds can
            // match; a missing or blank id never skips.
            if (!tvg.isNullOrEmpty() && tvg in knownIds) continue
            val best = EpgMatcher.bestEpgMatchPrepared(ch.name, prepared) ?: continue
            // At 0.92 or above the match is applied, e.g. 0.95; a score of 0.91 goes to review
            // instead.
            if (best.score >= 0.92) {
                toApply += key to best.epgChannelId
                applied++
            } else {
                review += EpgViewModel.EpgMatchSuggestion(ch, best.epgChannelId, best.displayName, best.score)
            }
        }
        toApply.forEach { (key, epgId) ->
            model.customize.setEpgMatch(pid, MediaType.LIVE, key, epgId)
        }
        return applied to review.sortedByDescending { it.score }
    }
}
