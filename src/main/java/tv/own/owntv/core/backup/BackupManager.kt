/*
 * Saves the active profile's chosen user data into one JSON file and restores it from one. Export
 * turns favorites, folder members, watch history and movie resume positions into items keyed by
 * web stream id through webId. Settings and customizations are stored as whole objects, and the
 * resolver's still-unmatched entries for the chosen sections are copied in as well. Import writes
 * settings and customizations directly, then replaces the chosen sections' pending entries, queues
 * the backup's items and lets UserDataResolver apply whatever matches the local catalogue now. The
 * returned count adds up all of these.
 */
package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.content.WebStreamId
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.xtream.objects
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Returns null for a missing key, a JSON null or an empty string, so an entry without a section
 * tag never matches any section name.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * One JSON file per backup: {"owntv_backup":1, "sections":[..], "settings":{..}, "customizations":{..},
 * "items":[{"s":section,"id":web stream id,..}], "pending":[same shape]}. Items name content by [WebStreamId],
 * so a backup outlives local row ids; on restore they go through [UserDataResolver].
 */
class BackupManager(
    private val settings: SettingsRepository,
    private val customize: CustomizationStore,
    private val favoriteDao: FavoriteDao,
    private val folders: FavoriteFolderStore,
    private val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val sourceDao: SourceDao,
    private val resolver: UserDataResolver,
) {
    /**
     * The entry names are what gets written to "sections" and "s", and sectionsOf matches them by
     * name, so renaming an entry makes existing backups lose that section; label is only display
     * text.
     */
    enum class Section(val label: String) {
        SETTINGS("Settings"), FAVORITES("Favorites"), FAVORITE_FOLDERS("Favorite folders"),
        CUSTOMIZATIONS("Customizations"), WATCH_HISTORY("Watch history"), RESUME_POSITIONS("Resume positions"),
    }

    /**
     * Any exception, including a DAO or file error, ends up as a failed Result rather than being
     * thrown.
     */
    suspend fun export(folder: File, sections: Set<Section>): Result<File> = runCatching {
        val profileId = settings.activeProfileId.first()
        val items = JSONArray()
        // Content whose web id cannot be built (an episode, or a row no longer found) is silently
        // left out; the extra object is mutated by put, so each call passes its own.
        suspend fun item(s: Section, type: MediaType, itemId: Long, extra: JSONObject = JSONObject()) {
            webId(type, itemId)?.let { items.put(extra.put("s", s.name).put("id", it)) }
        }
        if (Section.FAVORITES in sections) favoriteDao.getAllOnce(profileId).forEach { item(Section.FAVORITES, it.mediaType, it.itemId) }
        // An item that sits in several folders produces one entry per folder, each carrying that
        // folder's id and name so restore can rebuild the folder.
        if (Section.FAVORITE_FOLDERS in sections) folders.observe(profileId).first().forEach { f ->
            f.items.forEach { item(Section.FAVORITE_FOLDERS, it.mediaType, it.itemId, JSONObject().put("folder", f.id).put("name", f.name)) }
        }
        // getAllOnce covers every profile, so the active profile is filtered here.
        if (Section.WATCH_HISTORY in sections) historyDao.getAllOnce().filter { it.profileId == profileId }.forEach {
            item(Section.WATCH_HISTORY, it.type, it.itemId, JSONObject().put("at", it.lastWatchedAt))
        }
        // Only movie progress is read, so resume positions of other media types are not exported.
        if (Section.RESUME_POSITIONS in sections) progressDao.observeForType(profileId, MediaType.MOVIE).first().forEach {
            item(Section.RESUME_POSITIONS, it.mediaType, it.itemId, JSONObject().put("pos", it.positionMs).put("dur", it.durationMs).put("at", it.updatedAt))
        }
        val names = sections.map { it.name }
        val root = JSONObject().put("owntv_backup", 1).put("sections", JSONArray(names)).put("items", items)
            .put("pending", resolver.pending().only(names))
        if (Section.SETTINGS in sections) root.put("settings", settingsJson())
        if (Section.CUSTOMIZATIONS in sections) root.put("customizations", customize.exportJson(profileId, sourceIds(profileId)))
        folder.mkdirs()
        // The name uses local time to the second, so two exports into the same folder within one
        // second write to the same file; the written File is returned.
        File(folder, "owntv-backup-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.json")
            .apply { writeText(root.toString(1)) }
    }

    /**
     * Lists the sections a backup holds, so the caller can offer only those for import.
     */
    suspend fun sectionsIn(file: File): Result<Set<Section>> = runCatching { sectionsOf(read(file)) }

    /**
     * Sections that were asked for but are missing from the backup are skipped without error.
     */
    suspend fun import(file: File, sections: Set<Section>): Result<Int> = runCatching {
        val root = read(file)
        val chosen = sections intersect sectionsOf(root)
        val names = chosen.map { it.name }
        var count = 0
        // The count grows by the number of setting keys restored, and by one for customizations.
        if (Section.SETTINGS in chosen) count += restoreSettings(root.getJSONObject("settings"))
        if (Section.CUSTOMIZATIONS in chosen) {
            val profileId = settings.activeProfileId.first()
            customize.importJson(profileId, sourceIds(profileId), root.getJSONObject("customizations")); count++
        }
        // A restored section's pending entries become the backup's; other sections' pending entries stay.
        val pending = JSONArray(resolver.pending().objects().filter { it.optStringOrNull("s") !in names })
        // The backup's pending entries for the restored sections are appended after the kept ones.
        root.optJSONArray("pending")?.only(names)?.objects()?.forEach { pending.put(it) }
        // importAll overwrites the whole stored list with this merged array, and removes it when
        // the array is empty.
        resolver.importAll(pending)
        // The backup's items are queued after that, with exact duplicates of stored entries
        // dropped.
        resolver.addPending(root.optJSONArray("items")?.only(names) ?: JSONArray())
        // resolvePending also applies older entries from other sections that resolve now, and
        // those count too.
        count + resolver.resolvePending()
    }

    /**
     * Takes the first emission of the profile's sources as a one-off snapshot.
     */
    private suspend fun sourceIds(profileId: Long) = sourceDao.observeForProfile(profileId).first().map { it.id }

    /**
     * A file that cannot be read, is not JSON or lacks the "owntv_backup" key (the !! throws) is
     * reported as IllegalArgumentException naming the file; the version number is not checked.
     */
    private fun read(file: File): JSONObject =
        runCatching { JSONObject(file.readText()).takeIf { it.has("owntv_backup") }!! }
            .getOrElse { throw IllegalArgumentException("${file.name} is not a readable OwnTV backup") }

    /**
     * Unknown names are skipped, so a backup listing sections this build lacks still loads the
     * rest.
     */
    private fun sectionsOf(root: JSONObject): Set<Section> = root.getJSONArray("sections").let { a ->
        (0 until a.length()).mapNotNull { i -> Section.entries.find { it.name == a.optString(i) } }.toSet()
    }

    /**
     * Keeps only the objects whose "s" tag is one of names.
     */
    private fun JSONArray.only(names: List<String>) =
        JSONArray(objects().filter { it.optStringOrNull("s") in names })

    /**
     * For example, a movie whose row has remoteId "123" gives "xc-vod-123", because the MOVIE name
     * is lowercased and then mapped to the vod token.
     */
    private suspend fun webId(type: MediaType, id: Long): String? = when (type) {
        MediaType.LIVE -> channelDao.getById(id)?.remoteId
        MediaType.MOVIE -> movieDao.getById(id)?.remoteId
        MediaType.SERIES -> seriesDao.getById(id)?.remoteId
        else -> null // episodes do not resolve (ContentResolver)
    }?.let { WebStreamId.encode(type.name, it) }

    // Keys holding local row ids do not travel.
    private val localKeys = setOf(SettingsRepository.Keys.ACTIVE_PROFILE.name, SettingsRepository.Keys.DEFAULT_SOURCE.name,
        SettingsRepository.Keys.REFRESH_SOURCE_IDS.name)

    /**
     * Each preference becomes {"v": value, "t": Java simple class name}, with string sets turned
     * into arrays; restoreSettings switches on exactly these type names.
     */
    private suspend fun settingsJson() = JSONObject().apply {
        settings.dataStore.data.first().asMap().forEach { (k, v) ->
            if (k.name !in localKeys) put(k.name, JSONObject().put("v", if (v is Set<*>) JSONArray(v) else v).put("t", v::class.java.simpleName))
        }
    }

    /**
     * All keys are written in one DataStore edit, with the typed key rebuilt from "t"; any type
     * name not listed is treated as a string set.
     */
    private suspend fun restoreSettings(o: JSONObject): Int {
        settings.dataStore.edit { p ->
            for (k in o.keys()) {
                val e = o.getJSONObject(k)
                // Floats were written as JSON numbers, so they are read back as doubles and
                // narrowed.
                when (e.getString("t")) {
                    "String" -> p[stringPreferencesKey(k)] = e.getString("v")
                    "Integer" -> p[intPreferencesKey(k)] = e.getInt("v")
                    "Long" -> p[longPreferencesKey(k)] = e.getLong("v")
                    "Boolean" -> p[booleanPreferencesKey(k)] = e.getBoolean("v")
                    "Float" -> p[floatPreferencesKey(k)] = e.getDouble("v").toFloat()
                    else -> e.getJSONArray("v").let { a -> p[stringSetPreferencesKey(k)] = List(a.length()) { a.getString(it) }.toSet() }
                }
            }
        }
        // Counts the keys in the backup object, not the values that actually changed.
        return o.length()
    }
}
