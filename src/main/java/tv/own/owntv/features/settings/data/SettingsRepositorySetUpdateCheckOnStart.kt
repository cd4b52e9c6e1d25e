/*
 * Stores whether an update check runs at start as a boolean preference.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUpdateCheckOnStart(enabled: Boolean) {
    this[SettingsRepository.Keys.UPDATE_CHECK_ON_START] = enabled
}
