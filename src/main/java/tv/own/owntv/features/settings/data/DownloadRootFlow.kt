package tv.own.owntv.features.settings.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.features.settings.data.SettingsRepository.Keys.DOWNLOAD_ROOT

// Empty string when no download root is stored.
val SettingsRepository.downloadRootFlow: Flow<String>
    get() = dataStore.data.map { it[DOWNLOAD_ROOT] ?: "" }
