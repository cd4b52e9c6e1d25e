/*
 * Maps each preferences snapshot it receives to the stored audio delay for the wrapped collector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AudioDelayCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, 0 is emitted.
        downstream.emit(value[SettingsRepository.Keys.AUDIO_DELAY_MS] ?: 0)
    }
}
