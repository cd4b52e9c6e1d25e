/*
 * Presents a Preferences flow as a Flow<AccentColor> by routing each upstream snapshot through an
 * AccentColorCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.ui.theme.AccentColor

class AccentColorFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<AccentColor> {
    override suspend fun collect(collector: FlowCollector<AccentColor>) {
        // Each collect call collects the source again with a new wrapper, so nothing is cached
        // between collectors.
        source.collect(AccentColorCollector(collector, repository))
    }
}
