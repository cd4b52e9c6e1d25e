/*
 * Saves the resume mode by its enum constant name, so renaming a constant changes the stored
 * string.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyResumeMode(it: MutablePreferences, mode: SettingsRepository.ResumeMode) {
    it[SettingsRepository.Keys.RESUME_MODE] = mode.name
}
