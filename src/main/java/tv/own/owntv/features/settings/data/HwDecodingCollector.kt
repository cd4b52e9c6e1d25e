/*
 * Emits the hardware-decoding flag from each Preferences snapshot, one Boolean per snapshot.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HwDecodingCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields true, so the flag reads true until false is stored.
        collector.emit(value[SettingsRepository.Keys.HW_DECODING] ?: true)
    }
}
