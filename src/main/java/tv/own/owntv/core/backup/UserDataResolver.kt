package tv.own.owntv.core.backup

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

private val Context.pendingStore by preferencesDataStore("owntv_pending_userdata")
/**
 * All pending entries live under this one key as a single serialized JSON array string.
 */
internal val PENDING_KEY = stringPreferencesKey("entries")
