/*
 * Exposes the auto-play-next setting as a Boolean flow, emitting one value for every snapshot from
 * the wrapped preferences flow.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoPlayNextFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key emits true.
        upstream.collect { value ->
                    collector.emit(value[SettingsRepository.Keys.AUTO_PLAY_NEXT] ?: true)
                }
    }
}
