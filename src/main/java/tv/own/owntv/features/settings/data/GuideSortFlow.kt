/*
 * Exposes the stored guide sort as a cold Flow. Each collect call collects the Preferences flow
 * once, mapping every snapshot through a fresh GuideSortCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideSortFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<SettingsRepository.GuideSort> {
    override suspend fun collect(collector: FlowCollector<SettingsRepository.GuideSort>) {
        flow.collect(GuideSortCollector(collector, repository))
    }
}
