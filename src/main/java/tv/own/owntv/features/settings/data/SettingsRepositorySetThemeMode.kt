/*
 * Saves the theme mode under THEME_MODE as its enum constant name.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

import tv.own.owntv.ui.theme.ThemeMode

internal fun MutablePreferences.setThemeMode(mode: ThemeMode) {
    this[SettingsRepository.Keys.THEME_MODE] = mode.name
}
