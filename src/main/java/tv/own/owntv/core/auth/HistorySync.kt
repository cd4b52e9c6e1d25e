package tv.own.owntv.core.auth

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.content.ContentResolver
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.PlaybackProgressEntity

/**
 * Server watch-history sync over [ContentResolver].
 *
 * Remote history entries are resolved against the profile's sources and merged
 * into the local playback progress. Latest-position-wins by
 * [PlaybackProgressEntity.updatedAt]. Does nothing when there is no session.
 */
class HistorySync(
    private val auth: SupabaseAuth,
    private val store: AuthStore,
    private val sourceDao: SourceDao,
    private val resolver: ContentResolver,
    private val progressDao: ProgressDao,
) {

    /**
     * Pulls the user's history and advances local progress where the server copy
     * is newer. Resolved via [profileId]'s sources; ids that don't resolve are skipped.
     */
    suspend fun pull(profileId: Long) {
        if (profileId < 0L) return
        val session = store.load() ?: return
        // first() takes one snapshot of the profile's sources instead of collecting the flow.
        val sourceIds = sourceDao.observeForProfile(profileId).first().map { it.id }
        // With no sources nothing can resolve, so the remote fetch is skipped.
        if (sourceIds.isEmpty()) return

        for (entry in auth.fetchVodHistory(session)) {
            // Skip non-resumable rows (no position or duration recorded).
            if (entry.positionSecs <= 0 || entry.durationSecs <= 0) continue
            val ref = resolver.resolve(entry.webStreamId, sourceIds) ?: continue
            mergeRemote(profileId, ref, entry)
        }
    }

    private suspend fun mergeRemote(
        profileId: Long,
        ref: ContentResolver.LocalRef,
        entry: SupabaseAuth.RemoteVodEntry,
    ) {
        val local = progressDao.get(profileId, ref.mediaType, ref.itemId)
        // Equal timestamps keep the local row, so pulling the same history twice changes nothing.
        if (local != null && local.updatedAt >= entry.updatedAtMillis) return // local is newer/equal
        progressDao.save(
            PlaybackProgressEntity(
                id = local?.id ?: 0L,
                profileId = profileId,
                mediaType = ref.mediaType,
                itemId = ref.itemId,
                positionMs = entry.positionSecs * 1000L,
                durationMs = entry.durationSecs * 1000L,
                updatedAt = entry.updatedAtMillis,
            ),
        )
    }
}
