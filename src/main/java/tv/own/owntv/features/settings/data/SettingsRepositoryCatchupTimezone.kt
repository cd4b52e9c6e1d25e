/*
 * Maps each preferences snapshot to a catch-up time zone setting, falling back to MANUAL when the
 * key is unset.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.toCatchupTimezone(): Flow<SettingsRepository.CatchupTimezone> =
    map { prefs ->
        val raw = prefs[SettingsRepository.Keys.CATCHUP_TZ] ?: return@map SettingsRepository.CatchupTimezone.MANUAL
        // valueOf throws on a stored name that matches no constant, and runCatching turns that
        // failure into MANUAL as well.
        runCatching { SettingsRepository.CatchupTimezone.valueOf(raw) }
            .getOrDefault(SettingsRepository.CatchupTimezone.MANUAL)
    }
