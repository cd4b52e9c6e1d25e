/*
 * Exposes the subtitle scale as a Float flow, emitting one value per upstream preferences
 * snapshot.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleScaleFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Equal consecutive values are not filtered; an unset key emits 1.0f.
        upstream.collect { value ->
                    collector.emit(value[SettingsRepository.Keys.SUB_SCALE] ?: 1.0f)
                }
    }
}
