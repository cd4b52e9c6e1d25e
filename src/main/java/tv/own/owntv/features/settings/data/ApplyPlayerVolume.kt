/*
 * Saves the player volume percent after clamping it to 0..150.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPlayerVolume(it: MutablePreferences, percent: Int) {
    // For example, 200 is stored as 150 and -10 as 0.
    it[SettingsRepository.Keys.PLAYER_VOLUME] = percent.coerceIn(0, 150)
}
