package tv.own.owntv.features.settings.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.features.settings.data.SettingsRepository.Keys.DEFAULT_SOURCE

// -1 when no default source is stored.
val SettingsRepository.defaultSourceFlow: Flow<Long>
    get() = dataStore.data.map { it[DEFAULT_SOURCE] ?: -1L }
