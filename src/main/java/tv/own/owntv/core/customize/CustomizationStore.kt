/*
 * Stores one SectionCustomizations per profile and section in a Preferences DataStore, as a JSON
 * string under the key custom_<profileId>_<type>. Every mutator goes through update, which decodes
 * the current string, applies a copy-based change and writes it back inside one DataStore edit, so
 * edits to the same key run one after another without losing each other's changes. observe decodes
 * that same key on each store emission. exportJson and importJson move the raw JSON, rewriting
 * source-id prefixes in keys so that they still point at the right source when ids differ between
 * installs.
 */
package tv.own.owntv.core.customize

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.model.MediaType

/**
 * The top-level delegate gives one store per process for this file name, and every
 * CustomizationStore instance shares it.
 */
private val Context.customizeStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_customizations")

/** [SectionCustomizations] per profile and section, each stored as JSON under its own key. */
class CustomizationStore(private val context: Context) {

    // Any edit re-emits the whole store. distinctUntilChanged compares the decoded data classes,
    // so edits to other profiles' or sections' keys are filtered out here.
    fun observe(profileId: Long, type: MediaType): Flow<SectionCustomizations> =
        context.customizeStore.data.map { decode(it[key(profileId, type)]) }.distinctUntilChanged()

    /** Mirrors the account: its order replaces the local one, its hidden set replaces what the last mirror hid. */
    suspend fun applyRemoteCategories(profileId: Long, type: MediaType, order: List<String>, hidden: Set<String>) =
        update(profileId, type) {
            // Example: remoteHidden {A}, hiddenItems {A, B} and new hidden {C} give hiddenItems
            // {B, C}. The account's old A shows again, and the user's own B stays hidden. A key
            // both the user and the account hid is also shown again once the account stops hiding
            // it.
            it.copy(
                categoryKeyOrder = order,
                hiddenItems = it.hiddenItems - it.remoteHidden + hidden.associateWith { true },
                remoteHidden = hidden,
            )
        }

    // Replaces any earlier match stored for channelKey.
    suspend fun setEpgMatch(profileId: Long, type: MediaType, channelKey: String, epgChannelId: String) =
        update(profileId, type) { it.copy(epgMatches = it.epgMatches + (channelKey to epgChannelId)) }

    // Unhiding removes the key instead of storing false, so every stored value stays true.
    suspend fun setHidden(profileId: Long, type: MediaType, key: String, hidden: Boolean) =
        update(profileId, type) { it.copy(hiddenItems = if (hidden) it.hiddenItems + (key to true) else it.hiddenItems - key) }

    /** A null or blank [name] restores the original. */
    suspend fun rename(profileId: Long, type: MediaType, key: String, name: String?) =
        update(profileId, type) { it.copy(itemNames = if (name.isNullOrBlank()) it.itemNames - key else it.itemNames + (key to name)) }

    // Replaces the whole order. The next applyRemoteCategories overwrites it again with the
    // account's order.
    suspend fun setCategoryOrder(profileId: Long, type: MediaType, keys: List<String>) =
        update(profileId, type) { it.copy(categoryKeyOrder = keys) }

    /** One profile's customizations for a backup: "<sourceId>:" key prefixes become "#<index in sourceIds>:". */
    suspend fun exportJson(profileId: Long, sourceIds: List<Long>): JSONObject {
        // first() takes one snapshot of the store. Sections with no stored string are left out of
        // the result.
        val prefs = context.customizeStore.data.first()
        return JSONObject().apply {
            MediaType.entries.forEach { t -> prefs[key(profileId, t)]?.let { put(t.name, portable(it, sourceIds, toLocal = false)) } }
        }
    }

    // Every top-level name must be a MediaType name, or valueOf throws inside edit and nothing
    // from the import is written. Sections absent from json keep their current local value.
    suspend fun importJson(profileId: Long, sourceIds: List<Long>, json: JSONObject) {
        context.customizeStore.edit { p ->
            json.keys().forEach { t -> p[key(profileId, MediaType.valueOf(t))] = portable(json.getString(t), sourceIds, toLocal = true) }
        }
    }

    // A match needs a quote right before the id and a colon right after it, so "\"1:" does not hit
    // "\"12:". Example: export with sourceIds [7, 12] turns "12:news" into "#1:news"; import with
    // [30, 41] turns it into "41:news". The two lists must be in matching order.
    private fun portable(raw: String, sourceIds: List<Long>, toLocal: Boolean) = sourceIds.foldIndexed(raw) { i, s, id ->
        if (toLocal) s.replace("\"#$i:", "\"$id:") else s.replace("\"$id:", "\"#$i:")
    }

    private suspend fun update(profileId: Long, type: MediaType, change: (SectionCustomizations) -> SectionCustomizations) {
        context.customizeStore.edit { it[key(profileId, type)] = encode(change(decode(it[key(profileId, type)]))) }
    }

    // One preference key per (profile, section) pair, for example custom_3_MOVIE.
    private fun key(profileId: Long, type: MediaType) = stringPreferencesKey("custom_${profileId}_${type.name}")

    // Only these five fields are written, so the folder-layout fields always decode back to their
    // defaults. hiddenItems is stored as its key list alone, because every value is true.
    private fun encode(c: SectionCustomizations): String = JSONObject()
        .put("hidden", JSONArray(c.hiddenItems.keys))
        .put("names", JSONObject(c.itemNames))
        .put("order", JSONArray(c.categoryKeyOrder))
        .put("remoteHidden", JSONArray(c.remoteHidden))
        .put("epg", JSONObject(c.epgMatches))
        .toString()

    /** Missing or corrupt data reads as no customizations. */
    private fun decode(raw: String?): SectionCustomizations {
        // A null string, or one that is not a JSON object, gives all defaults; any single missing
        // field reads as empty.
        val o = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return SectionCustomizations()
        fun list(name: String) = o.optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        fun map(name: String) = o.optJSONObject(name)?.let { m -> m.keys().asSequence().associateWith { m.getString(it) } }.orEmpty()
        return SectionCustomizations(
            hiddenItems = list("hidden").associateWith { true },
            itemNames = map("names"),
            categoryKeyOrder = list("order"),
            remoteHidden = list("remoteHidden").toSet(),
            epgMatches = map("epg"),
        )
    }
}
