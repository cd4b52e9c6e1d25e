/*
 * Presents the live sort mode as a cold flow: every collect subscribes to the upstream preferences
 * and decodes each snapshot through SortModeCollector with the repository.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<SettingsRepository.SortMode> {

    override suspend fun collect(collector: FlowCollector<SettingsRepository.SortMode>) {
        upstream.collect(SortModeCollector(collector, repository))
    }
}
