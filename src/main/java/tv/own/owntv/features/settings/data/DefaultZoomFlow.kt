/*
 * Exposes the default zoom setting as a String flow, emitting one value for every snapshot the
 * wrapped preferences flow produces.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultZoomFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An unset key emits "FIT".
        upstream.collect { value ->
                    collector.emit(value[SettingsRepository.Keys.DEFAULT_ZOOM] ?: "FIT")
                }
    }
}
