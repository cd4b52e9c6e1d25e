/*
 * Maps each DataStore preferences snapshot to the active profile id, and emits -1 when no profile
 * is stored.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        collector.emit(p[SettingsRepository.Keys.ACTIVE_PROFILE] ?: -1L)
    }
}
