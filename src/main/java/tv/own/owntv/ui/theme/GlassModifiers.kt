package tv.own.owntv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Rounded button shape - 8 dp. */
val ZeeButtonShape = RoundedCornerShape(8.dp)

/** Rounded card shape - 16 dp. */
val ZeeCardShape = RoundedCornerShape(16.dp)

/** Pill shape for tags/chips. */
val ZeePillShape = RoundedCornerShape(percent = 50)

/**
 * "Liquid glass" panel - translucent surface fill + soft white border.
 *
 * Layers `DarkSurface` @ 0.72 alpha under a faint white fill, then strokes a
 * 1 dp white border at [borderAlpha].
 */
fun Modifier.glassPanel(
    shape: Shape = ZeeCardShape,
    fillAlpha: Float = 0.12f,
    borderAlpha: Float = 0.10f,
): Modifier = this
    .background(color = DarkSurface.copy(alpha = 0.72f), shape = shape)
    .background(color = Color.White.copy(alpha = fillAlpha), shape = shape)
    .border(width = 1.dp, color = Color.White.copy(alpha = borderAlpha), shape = shape)

/**
 * Neon glow halo overlay - radial bloom behind focused interactive elements.
 *
 * When [focused] is true, draws a radial gradient centred on the composable using
 * [color] with soft alpha decay to transparent. When false, renders nothing.
 *
 * @param color  The glow hue; defaults to [ZeePink].
 * @param focused Whether to draw the glow.
 * @param radius  Maximum reach of the halo beyond the component bounds.
 */
fun Modifier.neonGlow(
    color: Color = ZeePink,
    focused: Boolean = true,
    radius: Dp = 24.dp,
): Modifier = this.drawBehind {
    // The modifier stays in the chain when unfocused, so toggling focus only changes what is
    // drawn.
    if (!focused) return@drawBehind
    // Converted inside the draw scope so the current density applies.
    val radiusPx = radius.toPx()
    // With no stops given, the three colours sit evenly at 0, half and full radius. For example, a
    // 100x40 px element at density 2 with 24 dp gets radius 50 + 48 = 98 px. Alpha is 0.55 at the
    // centre, 0.18 at 49 px and transparent at 98 px.
    val gradient = Brush.radialGradient(
        colors = listOf(
            color.copy(alpha = 0.55f),
            color.copy(alpha = 0.18f),
            Color.Transparent,
        ),
        center = Offset(size.width / 2f, size.height / 2f),
        radius = maxOf(size.width, size.height) / 2f + radiusPx,
    )
    // drawRect with default arguments fills only this composable's own size, so the gradient is
    // painted inside those bounds and no further.
    drawRect(brush = gradient)
}

/**
 * Gradient border, by default the brand gradient brush.
 *
 * @param width Border width; defaults to 1 dp.
 * @param shape Shape to stroke; defaults to [ZeeCardShape].
 * @param brush Brush to use; defaults to [ZeeBrushes.brandGradient].
 */
fun Modifier.gradientBorder(
    width: Dp = 1.dp,
    shape: Shape = ZeeCardShape,
    brush: Brush = ZeeBrushes.brandGradient(),
): Modifier = this.border(width = width, brush = brush, shape = shape)

/**
 * Border using the shared brand gradient; defaults to 2 dp.
 */
fun Modifier.brandBorder(
    width: Dp = 2.dp,
    shape: Shape = ZeeCardShape,
): Modifier = gradientBorder(
    width = width,
    shape = shape,
    brush = ZeeBrushes.brandGradient(),
)

/**
 * Filled background using the brand gradient.
 */
fun Modifier.brandGradientBackground(shape: Shape = ZeeButtonShape): Modifier =
    this.background(brush = ZeeBrushes.brandGradient(), shape = shape)
