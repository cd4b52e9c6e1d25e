/*
 * Stores the preferred audio language string exactly as given, with no validation or
 * normalisation.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPreferredAudioLang(it: MutablePreferences, lang: String) {
    it[SettingsRepository.Keys.PREF_AUDIO_LANG] = lang
}
