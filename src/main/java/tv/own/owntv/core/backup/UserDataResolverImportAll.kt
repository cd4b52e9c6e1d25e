/*
 * Replaces the stored list with the given entries, and removes the key when they are null or
 * empty.
 */
package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal suspend fun importAll(prefs: MutablePreferences, entries: JSONArray?) {
    if (entries == null || entries.length() == 0) {
        prefs.remove(PENDING_KEY)
    } else {
        prefs[PENDING_KEY] = entries.toString()
    }
}
