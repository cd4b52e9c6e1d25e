/*
 * Stores each profile's favorite folders as one JSON string in a shared preferences DataStore,
 * under a key built from the profile id. replace serializes the list, or deletes the key when the
 * list is empty. observe re-parses that string on every DataStore change and emits only when the
 * parsed list differs from the last one. Items are written as objects holding the media type name
 * and the item id. Reading accepts a missing items array and skips unknown types, and malformed
 * JSON yields an empty list.
 */
package tv.own.owntv.core.customize

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

import tv.own.owntv.core.model.MediaType

/**
 * Persistência das pastas de favoritos em DataStore, serializadas como JSON.
 * Cada perfil guarda a sua própria lista.
 */
class FavoriteFolderStore(private val context: Context) {

    fun observe(profileId: Long): Flow<List<FavoriteFolder>> =
        context.folderStore.data
            .map { prefs -> parse(prefs[key(profileId)]) }
            .distinctUntilChanged()

    /**
     * Runs as one atomic DataStore edit; removing the key on an empty list reads back through
     * observe as an empty list.
     */
    suspend fun replace(profileId: Long, folders: List<FavoriteFolder>) {
        context.folderStore.edit { prefs ->
            if (folders.isEmpty()) prefs.remove(key(profileId))
            else prefs[key(profileId)] = serialize(folders)
        }
    }

    /**
     * Gives each profile its own key, e.g. profile 7 is stored under "folders_7", so profiles
     * never overwrite each other.
     */
    private fun key(profileId: Long) = stringPreferencesKey("folders_$profileId")

    private fun serialize(folders: List<FavoriteFolder>): String {
        val array = JSONArray()
        folders.forEach { folder ->
            val items = JSONArray()
            folder.items.forEach { item ->
                items.put(JSONObject().put("t", item.mediaType.name).put("i", item.itemId))
            }
            array.put(
                JSONObject()
                    .put("id", folder.id)
                    .put("name", folder.name)
                    .put("items", items),
            )
        }
        return array.toString()
    }

    private fun parse(raw: String?): List<FavoriteFolder> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // A folder without an items array loads with no items.
                    val itemsJson = obj.optJSONArray("items") ?: JSONArray()
                    val items = buildList {
                        for (j in 0 until itemsJson.length()) {
                            val o = itemsJson.getJSONObject(j)
                            // tipos desconhecidos são ignorados
                            val type = runCatching { MediaType.valueOf(o.optString("t")) }.getOrNull()
                            // A missing item id reads as 0 through optLong.
                            if (type != null) add(FolderItem(type, o.optLong("i")))
                        }
                    }
                    add(FavoriteFolder(id = obj.optString("id"), name = obj.optString("name"), items = items))
                }
            }
        } catch (_: Exception) {
            emptyList()   // dado corrompido: começa limpo em vez de travar
        }
    }
}
