/*
 * Maps each Preferences snapshot to its stored avatar id, emitting 0 when absent and not skipping
 * repeated ids.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AvatarIdCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.Keys.AVATAR_ID] ?: 0)
    }
}
