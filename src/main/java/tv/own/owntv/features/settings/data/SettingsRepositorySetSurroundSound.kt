/*
 * Stores the surround sound on or off flag as a boolean preference.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSurroundSound(enabled: Boolean) {
    this[SettingsRepository.Keys.SURROUND_SOUND] = enabled
}
