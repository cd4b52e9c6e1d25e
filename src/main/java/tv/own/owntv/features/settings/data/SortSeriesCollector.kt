/*
 * Emits one series SortMode per Preferences snapshot by handing the stored string to
 * repository.parseSort.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SortSeriesCollector(
    private val collector: FlowCollector<SettingsRepository.SortMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key lookup gives null when SORT_SERIES was never written. ALPHA is passed to
        // parseSort alongside it.
        collector.emit(repository.parseSort(value[SettingsRepository.Keys.SORT_SERIES], SettingsRepository.SortMode.ALPHA))
    }
}
