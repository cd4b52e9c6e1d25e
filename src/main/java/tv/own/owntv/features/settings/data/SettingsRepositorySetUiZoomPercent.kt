/*
 * Saves the UI zoom percent under UI_ZOOM_PCT, storing the result of UiZoom.clamp rather than the
 * raw input.
 */
package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.MutablePreferences

import tv.own.owntv.ui.theme.UiZoom

internal fun MutablePreferences.setUiZoomPercent(percent: Int) {
    this[SettingsRepository.Keys.UI_ZOOM_PCT] = UiZoom.clamp(percent)
}
