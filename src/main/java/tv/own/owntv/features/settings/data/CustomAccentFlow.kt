/*
 * Adapts a Preferences flow to a Flow<String> of custom accents; each collect call collects the
 * source through a new CustomAccentCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomAccentFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(CustomAccentCollector(collector))
    }
}
