package tv.own.owntv.features.settings.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.ui.theme.UiZoom

class UiZoomPctCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing key defaults to UiZoom.DEFAULT, then clamps; repeated values are not deduplicated.
        downstream.emit(UiZoom.clamp(value[SettingsRepository.Keys.UI_ZOOM_PCT] ?: UiZoom.DEFAULT))
    }
}
