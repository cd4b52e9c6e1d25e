/*
 * Keeps one session's four string fields in a preferences DataStore and reads them back. Save
 * writes them together, load rebuilds a ZeeSession from the current snapshot, and clear wipes the
 * store so that load then returns null.
 */
package tv.own.owntv.core.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// Property delegates can't be nested inside a class → file-level.
private val Context.authDataStore by preferencesDataStore("zee_auth")

/** Persists the Supabase session across restarts. */
class AuthStore(private val context: Context) {

    private object Keys {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
        val EMAIL = stringPreferencesKey("email")
    }

    suspend fun save(session: ZeeSession) {
        // All four keys are set inside one edit call, so they are written together as one update.
        context.authDataStore.edit {
            it[Keys.ACCESS] = session.accessToken
            it[Keys.REFRESH] = session.refreshToken
            it[Keys.USER_ID] = session.userId
            it[Keys.EMAIL] = session.email
        }
    }

    suspend fun load(): ZeeSession? {
        // first() reads the current snapshot once instead of following later changes.
        val prefs = context.authDataStore.data.first()
        // Only the access token and user id are required; a missing refresh token or email becomes
        // an empty string.
        val access = prefs[Keys.ACCESS] ?: return null
        val userId = prefs[Keys.USER_ID] ?: return null
        return ZeeSession(
            accessToken = access,
            refreshToken = prefs[Keys.REFRESH].orEmpty(),
            userId = userId,
            email = prefs[Keys.EMAIL].orEmpty(),
        )
    }

    suspend fun clear() {
        context.authDataStore.edit { it.clear() }
    }
}
