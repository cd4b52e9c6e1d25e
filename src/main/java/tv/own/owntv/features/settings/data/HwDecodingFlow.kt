/*
 * Exposes the hardware-decoding flag as a Flow<Boolean>. Each collect runs the Preferences flow
 * once through a new HwDecodingCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HwDecodingFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HwDecodingCollector(collector))
    }
}
