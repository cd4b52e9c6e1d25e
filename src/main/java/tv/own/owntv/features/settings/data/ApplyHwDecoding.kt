/*
 * Stores the hardware-decoding flag in the given mutable preferences, replacing any earlier value.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyHwDecoding(it: MutablePreferences, enabled: Boolean) {
    it[SettingsRepository.Keys.HW_DECODING] = enabled
}
