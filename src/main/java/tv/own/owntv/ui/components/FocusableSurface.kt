/*
 * Provides the focusable surface, a button built on it and a count formatter. FocusableSurface
 * derives focused and pressed from one interaction source it owns and picks the background from
 * them, with pressed taking precedence over focused. OwnTVButton adds a fixed height, an enabled
 * flag and style colours on top. formatCount shortens large counts for display.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.ZeeButtonShape
import tv.own.owntv.ui.theme.ZeeCardShape
import java.util.Locale

/**
 * D-pad focusable, clickable box. Focus swaps the container colour, draws a [borderColor] ring and
 * scales the drawing by [scale]; [content] receives whether it is focused.
 */
@Composable
fun FocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ZeeCardShape,
    containerColor: Color = OwnTVTheme.colors.surfaceContainerLow,
    focusedContainerColor: Color = OwnTVTheme.colors.surfaceContainerHighest,
    pressedContainerColor: Color = focusedContainerColor,
    borderColor: Color = OwnTVTheme.colors.focusBorder,
    scale: Float = 1f,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // The same source is passed to clickable, which feeds focus and press events into the two
    // states below.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier
            .graphicsLayer { if (focused) { scaleX = scale; scaleY = scale } }
            .clip(shape)
            .background(if (pressed) pressedContainerColor else if (focused) focusedContainerColor else containerColor)
            .then(if (focused) Modifier.border(Dimens.focusBorderWidth, borderColor, shape) else Modifier)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = contentAlignment,
    ) { content(focused) }
}

enum class OwnTVButtonStyle { PRIMARY, SECONDARY }

@Composable
fun OwnTVButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: OwnTVButtonStyle = OwnTVButtonStyle.PRIMARY,
    icon: OwnTVIcon? = null,
    enabled: Boolean = true,
) {
    val c = OwnTVTheme.colors
    val primary = style == OwnTVButtonStyle.PRIMARY
    val fg = if (primary) Color.White else c.onSurface
    // A disabled button still takes focus and receives clicks, but the click is dropped; alpha
    // dims it to half.
    FocusableSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier.height(44.dp).alpha(if (enabled) 1f else 0.5f),
        shape = ZeeButtonShape,
        containerColor = if (primary) c.primary else c.surfaceContainerHigh,
        focusedContainerColor = if (primary) c.primary else c.surfaceContainerHighest,
        borderColor = c.onSurface,
        scale = 1.05f,
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) OwnTVIcon(icon, tint = fg, modifier = Modifier.size(18.dp), filled = true)
            Text(label, color = fg, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** 950 → "950", 12 400 → "12K", 2 300 000 → "2.3M". */
fun formatCount(n: Int): String = when {
    // Millions with one decimal, using the US locale so the separator is always a dot: 2 345 678
    // gives "2.3M".
    n >= 1_000_000 -> String.format(Locale.US, "%.1fM", n / 1_000_000.0)
    // 10 000 up to 999 999 use integer division, which truncates: 12 999 gives "12K". Anything
    // below 10 000 prints in full.
    n >= 10_000 -> "${n / 1000}K"
    else -> n.toString()
}
