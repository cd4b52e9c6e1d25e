/*
 * Saves the guide sort mode as its enum constant name string in the given preferences.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySortGuide(it: MutablePreferences, mode: SettingsRepository.GuideSort) {
    it[SettingsRepository.Keys.SORT_GUIDE] = mode.name
}
