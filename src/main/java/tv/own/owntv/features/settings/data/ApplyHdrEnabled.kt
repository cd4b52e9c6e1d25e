/*
 * Stores the HDR flag under its key in the given mutable preferences, replacing any earlier value.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyHdrEnabled(it: MutablePreferences, enabled: Boolean) {
    it[SettingsRepository.Keys.HDR_ENABLED] = enabled
}
