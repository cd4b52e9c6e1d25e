/*
 * Saves the live sort mode as its enum constant name in the given preferences.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySortLive(it: MutablePreferences, mode: SettingsRepository.SortMode) {
    it[SettingsRepository.Keys.SORT_LIVE] = mode.name
}
