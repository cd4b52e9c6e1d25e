/*
 * Turns each preferences snapshot into a resume mode by looking up the enum constant whose name
 * matches the stored string.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ResumeModeCollector(
    private val collector: FlowCollector<SettingsRepository.ResumeMode>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        val stored = p[SettingsRepository.Keys.RESUME_MODE]
        // Missing or unknown stored names fall back to ASK
        val mode = if (stored != null) {
            // valueOf throws on a name with no exact, case-sensitive match, and runCatching turns
            // that into null.
            runCatching { SettingsRepository.ResumeMode.valueOf(stored) }.getOrNull()
                ?: SettingsRepository.ResumeMode.ASK
        } else {
            SettingsRepository.ResumeMode.ASK
        }
        collector.emit(mode)
    }
}
