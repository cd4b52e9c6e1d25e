/*
 * Adapts a preferences flow into a Boolean flow: each collect subscribes upstream anew, and
 * UpdateCheckOnStartCollector extracts the flag from each snapshot.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckOnStartFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(UpdateCheckOnStartCollector(collector))
    }
}
