/*
 * Draws a pill-shaped, focusable chip with a sort icon and a label for the given sort mode, and
 * calls onToggle on click. The chip holds no state of its own, so the caller must pass the new
 * mode back in for the label to change. The surface reports focus to its content lambda, and that
 * flag drives the glow, glass opacity and text and icon colours.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.glassPanel
import tv.own.owntv.ui.theme.neonGlow
import tv.own.owntv.ui.theme.zeePillShape

/**
 * Compact glass capsule that shows the current browse sort and toggles between
 * the playlist's order and alphabetical (A–Z) on click.
 */
@Composable
fun SortChip(
    mode: SettingsRepository.SortMode,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    // Label shown for the playlist-order sort; defaults to "Playlist".
    playlistLabel: String = "Playlist",
) {
    // Theme colours are read once here and used by the glow, the icon tint and the text colour
    // below.
    val colors = OwnTVTheme.colors
    // The surface's container and border are all transparent, so the visible capsule comes only
    // from the Row's glassPanel and neonGlow, which follow focus.
    FocusableSurface(
        onClick = onToggle,
        modifier = modifier.height(48.dp),
        shape = zeePillShape,
        containerColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        borderColor = Color.Transparent,
        contentAlignment = Alignment.Center,
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .neonGlow(colors.focusGlow, focused, radius = 12.dp)
                .glassPanel(
                    shape = zeePillShape,
                    fillAlpha = if (focused) 0.16f else 0.10f,
                    borderAlpha = if (focused) 0.18f else 0.10f,
                )
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon turns primary when focused and onSurfaceVariant otherwise, matching the
            // label's focus colour.
            OwnTVIcon(
                icon = OwnTVIcon.SORT,
                tint = if (focused) colors.primary else colors.onSurfaceVariant,
                modifier = Modifier.size(16.dp),
            )
            // This gap keeps the icon from touching the label text.
            Spacer(Modifier.width(8.dp))
            // Any mode other than PLAYLIST shows "A–Z". The custom playlistLabel is uppercased
            // too, so "Playlist" displays as "PLAYLIST".
            Text(
                text = (if (mode == SettingsRepository.SortMode.PLAYLIST) playlistLabel else "A–Z").uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = if (focused) colors.primary else colors.onSurface,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
