/*
 * Turns each Preferences snapshot into one GuideSort and emits it downstream, in the order
 * received. GuideSortFlow creates a new instance for each collection.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GuideSortCollector(
    private val collector: FlowCollector<SettingsRepository.GuideSort>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[SettingsRepository.Keys.SORT_GUIDE]
        // Missing or unknown stored values fall back to LIVE_TV
        val sort = if (s != null) {
            // valueOf is case-sensitive and throws on any unknown name, which runCatching turns
            // into null. So "LIVE_TV" matches, but "live_tv" reaches LIVE_TV only through the
            // fallback.
            runCatching { SettingsRepository.GuideSort.valueOf(s) }.getOrNull()
                ?: SettingsRepository.GuideSort.LIVE_TV
        } else {
            SettingsRepository.GuideSort.LIVE_TV
        }
        collector.emit(sort)
    }
}
