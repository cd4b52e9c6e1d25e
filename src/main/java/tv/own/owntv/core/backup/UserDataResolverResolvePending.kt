/*
 * Stores back the unmatched entries, or removes the key once every entry was applied.
 */
package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal suspend fun resolvePending(prefs: MutablePreferences, remaining: JSONArray) {
    if (remaining.length() == 0) prefs.remove(PENDING_KEY) else prefs[PENDING_KEY] = remaining.toString()
}
