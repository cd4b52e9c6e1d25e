/*
 * Exposes the surround sound setting as a Boolean flow, emitting one value per upstream
 * preferences snapshot.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SurroundSoundFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream anew; an unset key emits true.
        upstream.collect { value ->
                    collector.emit(value[SettingsRepository.Keys.SURROUND_SOUND] ?: true)
                }
    }
}
