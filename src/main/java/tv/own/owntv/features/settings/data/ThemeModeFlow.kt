/*
 * Turns each settings emission into a ThemeMode, emitting again whenever stored preferences
 * change.
 */
package tv.own.owntv.features.settings.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.features.settings.data.SettingsRepository.Keys.THEME_MODE
import tv.own.owntv.ui.theme.ThemeMode

// Missing or unknown mode names fall back to AMOLED_DARK.
val SettingsRepository.themeModeFlow: Flow<ThemeMode>
    get() = dataStore.data.map {
        // valueOf throws on unknown names, and runCatching turns that into null so a bad stored
        // name doesn't fail the flow.
        it[THEME_MODE]
            ?.let { s -> runCatching { ThemeMode.valueOf(s) }.getOrNull() }
            ?: ThemeMode.AMOLED_DARK
    }
