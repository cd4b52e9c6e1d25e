/*
 * Turns each DataStore Preferences snapshot into an AccentColor by reading the stored accent name
 * and emitting the matching enum constant downstream.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.ui.theme.AccentColor

class AccentColorCollector(
    private val downstream: FlowCollector<AccentColor>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * AccentColor.valueOf throws on a name with no matching constant; runCatching turns that into
     * null so the elvis branch applies.
     */
    override suspend fun emit(value: Preferences) {
        // Unknown or missing stored names fall back to the default accent
        downstream.emit(
            value[SettingsRepository.Keys.ACCENT]?.let { runCatching { AccentColor.valueOf(it) }.getOrNull() }
                ?: AccentColor.ZEE
        )
    }
}
