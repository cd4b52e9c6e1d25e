package tv.own.owntv.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Common gradient brushes. */
object ZeeBrushes {
    /** The pink→purple horizontal gradient. */
    fun brandGradient(): Brush = Brush.horizontalGradient(listOf(ZeePink, ZeePurple))

    /**
     * Caller-chosen colors running left to right across the full width of whatever the brush is
     * drawn into.
     */
    fun brandGradient(start: Color, end: Color): Brush = Brush.horizontalGradient(listOf(start, end))

    /** Diagonal version of the pink→purple gradient. */
    fun diagonalGradient(): Brush = Brush.linearGradient(
        colors = listOf(ZeePink, ZeePurple),
        start = Offset(0f, 0f),
        end = Offset.Infinite
    )

    /**
     * These return the same colors the gradients here use, so solid fills match the gradients.
     */
    val pink: Color get() = ZeePink
    val purple: Color get() = ZeePurple

    /** Vertical pink→purple gradient. */
    fun verticalGradient(): Brush = Brush.verticalGradient(listOf(ZeePink, ZeePurple))

    /** Soft radial glow fading from the tint to transparent. */
    fun softGlow(tint: Color = ZeePink, alpha: Float = 0.55f): Brush =
        Brush.radialGradient(listOf(tint.copy(alpha = alpha), tint.copy(alpha = alpha * 0.4f), Color.Transparent))

    /** Faint white top highlight fading to transparent. */
    fun glassSheen(): Brush =
        Brush.verticalGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.10f),
                Color.White.copy(alpha = 0.02f),
                Color.Transparent
            )
        )

    /** Bottom scrim, transparent at the top and nearly black at the bottom. */
    fun bottomScrim(): Brush =
        Brush.verticalGradient(
            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.92f))
        )
}
