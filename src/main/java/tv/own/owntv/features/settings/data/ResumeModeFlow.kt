/*
 * Wraps a preferences flow so each collection emits one resume mode per upstream snapshot,
 * decoding it through ResumeModeCollector, which is handed the repository.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumeModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<SettingsRepository.ResumeMode> {

    override suspend fun collect(collector: FlowCollector<SettingsRepository.ResumeMode>) {
        upstream.collect(ResumeModeCollector(collector, repository))
    }
}
