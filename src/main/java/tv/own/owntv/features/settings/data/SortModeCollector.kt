/*
 * Decodes the live sort setting from each preferences snapshot into a SortMode and forwards it
 * downstream, with one emission per snapshot.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SortModeCollector(
    private val collector: FlowCollector<SettingsRepository.SortMode>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // The key may be absent, so null can reach parseSort alongside PLAYLIST.
        collector.emit(
            repository.parseSort(
                p[SettingsRepository.Keys.SORT_LIVE],
                SettingsRepository.SortMode.PLAYLIST
            )
        )
    }
}
