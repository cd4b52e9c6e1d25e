/*
 * Adds or removes one source id in the stored set of refresh-enabled sources, with ids kept as
 * decimal strings.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSourceRefresh(enabled: Boolean, sourceId: Long) {
    val current = (this[SettingsRepository.Keys.REFRESH_SOURCE_IDS] ?: emptySet()).toMutableSet()
    // Set semantics make repeats harmless: enabling twice keeps one entry, and disabling an absent
    // id changes nothing.
    if (enabled) current.add(sourceId.toString()) else current.remove(sourceId.toString())
    this[SettingsRepository.Keys.REFRESH_SOURCE_IDS] = current
}
