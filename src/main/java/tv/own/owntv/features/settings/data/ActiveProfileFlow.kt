/*
 * Exposes the active profile id as a cold flow: each collect subscribes to the upstream
 * preferences and routes every snapshot through ActiveProfileCollector.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(ActiveProfileCollector(collector))
    }
}
