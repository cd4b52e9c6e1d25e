/*
 * Merges new entries into the stored list inside an edit, dropping any whose JSON text equals one
 * already stored or already added; because the comparison is on text, the same data with its keys
 * in another order counts as distinct, and stored text that fails to parse is replaced.
 */
package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal suspend fun addPending(prefs: MutablePreferences, extra: JSONArray, resolver: UserDataResolver) {
    val existing = prefs[PENDING_KEY]
        ?.let { resolver.runCatching { JSONArray(it) }.getOrNull() }
        ?: JSONArray()
    val seen = HashSet<String>().apply {
        for (i in 0 until existing.length()) add(existing.getJSONObject(i).toString())
    }
    for (i in 0 until extra.length()) {
        val key = extra.getJSONObject(i).toString()
        if (seen.add(key)) existing.put(extra.getJSONObject(i))
    }
    prefs[PENDING_KEY] = existing.toString()
}
