/*
 * Saves the movie sort mode under SORT_MOVIES as its enum constant name.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSortMovies(mode: SettingsRepository.SortMode) {
    this[SettingsRepository.Keys.SORT_MOVIES] = mode.name
}
