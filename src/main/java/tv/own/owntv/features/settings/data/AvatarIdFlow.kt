/*
 * Adapts a Preferences flow to a Flow<Int> of avatar ids; each collect call wraps the caller's
 * collector in an AvatarIdCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvatarIdFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AvatarIdCollector(collector))
    }
}
