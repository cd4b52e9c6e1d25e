/*
 * Provides a reusable BoxScope icon slot that draws the back icon at 20 dp in the theme's
 * onSurface color.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.OwnTVTheme

/**
 * The lambda ignores its Boolean argument, so the icon looks identical for either value.
 */
object VideoPlayerSettingsIcons {
    // Back arrow shown inside a focusable surface.
    internal val backIcon: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        OwnTVIcon(
            OwnTVIcon.BACK,
            OwnTVTheme.colors.onSurface,
            Modifier.size(20.dp),
        )
    }
}
