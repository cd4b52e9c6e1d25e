/*
 * Stores the live-preview flag under the LIVE_PREVIEW key in the given mutable preferences.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyLivePreviewEnabled(it: MutablePreferences, enabled: Boolean) {
    it[SettingsRepository.Keys.LIVE_PREVIEW] = enabled
}
