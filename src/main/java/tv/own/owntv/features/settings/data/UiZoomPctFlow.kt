/*
 * Adapts a Preferences flow to a Flow<Int> of UI zoom percentages, passing each snapshot through a
 * UiZoomPctCollector that defaults and clamps it.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiZoomPctFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(UiZoomPctCollector(collector))
    }
}
