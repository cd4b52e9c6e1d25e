/*
 * Stores the preferred subtitle language string unchanged in the given mutable preferences.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPreferredSubLang(it: MutablePreferences, lang: String) {
    it[SettingsRepository.Keys.PREF_SUB_LANG] = lang
}
