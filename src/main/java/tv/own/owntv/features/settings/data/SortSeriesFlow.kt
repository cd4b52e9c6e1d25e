package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the series sort as a cold Flow. Every collect call collects the Preferences flow once,
 * mapping each snapshot through a new SortSeriesCollector.
 */
class SortSeriesFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<SettingsRepository.SortMode> {
    override suspend fun collect(collector: FlowCollector<SettingsRepository.SortMode>) {
        flow.collect(SortSeriesCollector(collector, repository))
    }
}
