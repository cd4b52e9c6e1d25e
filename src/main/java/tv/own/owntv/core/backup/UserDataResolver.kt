/*
 * Keeps backup entries whose content is not in the local catalogue yet, as one JSON array string
 * in a separate preferences DataStore. BackupManager.import feeds it through importAll and
 * addPending, then calls resolvePending. That reads the list, resolves each id against the active
 * profile's sources and writes matches into favorites, folders, history or progress. Only the
 * unmatched entries are stored back. The edits themselves are done by three top-level helpers that
 * run inside DataStore edit blocks.
 */
package tv.own.owntv.core.backup

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import tv.own.owntv.core.auth.FavoriteSync
import tv.own.owntv.core.content.ContentResolver
import tv.own.owntv.core.content.WebStreamId
import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.customize.FolderItem
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * The whole pending list is held under PENDING_KEY as a single string.
 */
private val Context.pendingStore by preferencesDataStore("owntv_pending_userdata")
internal val PENDING_KEY = stringPreferencesKey("entries")

/**
 * Backup entries ({"s": section, "id": web stream id, ...}) whose content is not in the local catalogue yet.
 * [resolvePending] applies those that now resolve to the active profile and keeps the rest.
 */
class UserDataResolver(
    private val context: Context,
    private val settings: SettingsRepository,
    private val sourceDao: SourceDao,
    private val content: ContentResolver,
    private val favoriteDao: FavoriteDao,
    private val folders: FavoriteFolderStore,
    private val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val favoriteSync: FavoriteSync,
) {
    // Gives an empty array when nothing is stored.
    suspend fun pending(): JSONArray = context.pendingStore.data.first()[PENDING_KEY]?.let { JSONArray(it) } ?: JSONArray()

    // Inside the edit block, it is the preferences and this is the resolver passed to the helper.
    suspend fun addPending(entries: JSONArray) { context.pendingStore.edit { addPending(it, entries, this) } }

    suspend fun importAll(entries: JSONArray?) { context.pendingStore.edit { importAll(it, entries) } }

    /** Applies what resolves against the active profile's sources now; returns how many were applied. */
    suspend fun resolvePending(): Int {
        val profileId = settings.activeProfileId.first()
        // A negative profile id means there is no active profile; the list is left as is and
        // nothing is applied.
        if (profileId < 0L) return 0
        val sourceIds = sourceDao.observeForProfile(profileId).first().map { it.id }
        val all = pending()
        val remaining = JSONArray()
        // Folders are loaded once, changed in memory and written back once after the loop.
        var folderList = folders.observe(profileId).first()
        var foldersChanged = false
        for (i in 0 until all.length()) {
            val e = all.getJSONObject(i)
            val ref = content.resolve(e.getString("id"), sourceIds)
            // An unmatched entry is kept unchanged for a later call.
            if (ref == null) { remaining.put(e); continue }
            // An entry with an unknown section tag matches no branch, and since it is not kept it
            // is dropped and counted as applied.
            when (e.getString("s")) {
                "FAVORITES" -> {
                    // A failure of the account push is swallowed, so the local favorite stays
                    // added.
                    favoriteDao.add(FavoriteEntity(profileId = profileId, mediaType = ref.mediaType, itemId = ref.itemId))
                    // The account holds the favorites (ProfileSync puts its list back at each start), so it gets them too.
                    WebStreamId.parse(e.getString("id"))?.let { runCatching { favoriteSync.push(it.token, it.remoteId, true) } }
                }
                "FAVORITE_FOLDERS" -> {
                    val id = e.getString("folder")
                    val item = FolderItem(ref.mediaType, ref.itemId)
                    // A missing folder is created with the backup's name and this one item;
                    // otherwise the item is appended only if the folder does not already hold it.
                    folderList = if (folderList.none { it.id == id }) folderList + FavoriteFolder(id = id, name = e.optString("name"), items = listOf(item))
                    else folderList.map { if (it.id == id && item !in it.items) it.copy(items = it.items + item) else it }
                    foldersChanged = true
                }
                "WATCH_HISTORY" -> historyDao.record(
                    WatchHistoryEntity(profileId = profileId, type = ref.mediaType, itemId = ref.itemId, lastWatchedAt = e.getLong("at")),
                )
                "RESUME_POSITIONS" -> {
                    // Newer wins, as in HistorySync.
                    val local = progressDao.get(profileId, ref.mediaType, ref.itemId)
                    // Equal timestamps keep the local position; an existing row keeps its id, and
                    // a new one uses 0.
                    if (local == null || local.updatedAt < e.getLong("at")) progressDao.save(
                        PlaybackProgressEntity(id = local?.id ?: 0L, profileId = profileId, mediaType = ref.mediaType, itemId = ref.itemId,
                            positionMs = e.getLong("pos"), durationMs = e.getLong("dur"), updatedAt = e.getLong("at")),
                    )
                }
            }
        }
        if (foldersChanged) folders.replace(profileId, folderList)
        // What is written back is only the entries that did not resolve.
        context.pendingStore.edit { resolvePending(it, remaining) }
        // For example, 5 entries with 2 still unmatched return 3.
        return all.length() - remaining.length()
    }
}
