package tv.own.owntv.features.settings.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.features.settings.data.SettingsRepository.Keys.HDR_ENABLED

// Enabled unless explicitly turned off.
val SettingsRepository.hdrEnabledFlow: Flow<Boolean>
    get() = dataStore.data.map { it[HDR_ENABLED] ?: true }
