/*
 * Stores the player mute flag in the given preferences, under a different key from the volume.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPlayerMuted(it: MutablePreferences, muted: Boolean) {
    it[SettingsRepository.Keys.PLAYER_MUTED] = muted
}
