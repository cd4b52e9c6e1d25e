/*
 * Emits each snapshot's custom accent string downstream, or an empty string when the key is
 * missing, so downstream never receives null.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomAccentCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.Keys.ACCENT_CUSTOM] ?: "")
    }
}
