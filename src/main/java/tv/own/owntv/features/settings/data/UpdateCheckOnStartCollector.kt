/*
 * Reads the update-check-on-start flag from each preferences snapshot, and emits true when the key
 * has never been written.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckOnStartCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        collector.emit(p[SettingsRepository.Keys.UPDATE_CHECK_ON_START] ?: true)
    }
}
