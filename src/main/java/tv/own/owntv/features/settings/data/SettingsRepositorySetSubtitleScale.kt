/*
 * Stores the subtitle scale factor as given, with no range check here.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSubtitleScale(scale: Float) {
    this[SettingsRepository.Keys.SUB_SCALE] = scale
}
