/*
 * Saves the series sort mode under SORT_SERIES as its enum constant name.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSortSeries(mode: SettingsRepository.SortMode) {
    this[SettingsRepository.Keys.SORT_SERIES] = mode.name
}
