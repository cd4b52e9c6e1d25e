/*
 * Draws one of a fixed set of line icons into a Compose Canvas, picking the shapes from the enum
 * constant passed in. The composable derives a scale from the canvas size, maps 24-unit grid
 * coordinates to pixels, and then dispatches on the icon to issue plain draw calls in the caller's
 * tint. One stroke style is shared by every outline, so line weight, caps and joins match across
 * icons. The filled flag changes only the STAR, FAVORITE, PLAY and PERSON shapes. The three volume
 * icons share a speaker path built by a top-level helper, which takes the grid-to-pixel mapper as
 * an argument.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the given icon and has no state or side effects outside drawing. The function shares its
 * name with the enum, which Kotlin allows because one is a function and the other a type; the icon
 * parameter refers to the enum. With filled false, those four shapes are drawn as outlines with
 * the shared stroke.
 */
@Composable
fun OwnTVIcon(
    icon: OwnTVIcon,
    tint: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    // Everything below runs in the Canvas draw lambda, so the scale is recomputed from the current
    // size on each draw. A modifier that gives no size makes size zero, which makes s zero and
    // collapses every shape to nothing.
    Canvas(modifier = modifier) {
        // Icons are laid out on a 24x24 grid scaled to the smaller canvas side
        val s = size.minDimension / 24f
        // Maps grid units to pixels with no centering offset. On a 48x48 canvas s is 2, so p(12f,
        // 12f) gives (24, 24). On a 48x30 canvas s is 1.25, and the icon fills only the left 30x30
        // square.
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        // The stroke is two grid units wide, so it thickens as the canvas grows. The drawLine
        // calls reuse its width and cap, so lines match the stroked paths.
        val line = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Turns two grid corners into Compose's topLeft plus size form. Callers must pass a radius
        // already in pixels, such as 2f * s. With s = 2, p(3f, 8f) to p(21f, 21f) becomes a 36x26
        // rectangle at (6, 16).
        fun DrawScope.rr(topLeft: Offset, bottomRight: Offset, radius: Float, style: DrawStyle) {
            drawRoundRect(
                color = tint,
                topLeft = topLeft,
                size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
                cornerRadius = CornerRadius(radius),
                style = style
            )
        }

        // Builds a closed three-point path whose fill style is chosen by the caller. Only the
        // transport icons (REWIND, FORWARD, SKIP_NEXT, SKIP_PREVIOUS) use it; the other icons
        // build their triangles inline.
        fun triangle(a: Offset, b: Offset, c: Offset): Path = Path().apply {
            moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close()
        }

        // There is a branch for every enum constant and no else, so a constant added to the enum
        // needs its own branch here.
        when (icon) {
            OwnTVIcon.LIVE_TV -> {
                // A TV body with two antenna strokes that meet at the apex (12, 3) above the top
                // edge at y = 8.
                rr(p(3f, 8f), p(21f, 21f), 2.5f * s, line)
                drawLine(tint, p(8f, 8f), p(12f, 3f), line.width, line.cap)
                drawLine(tint, p(16f, 8f), p(12f, 3f), line.width, line.cap)
            }
            OwnTVIcon.MOVIES -> {
                rr(p(3f, 9f), p(21f, 20f), 2f * s, line)
                // The slanted line runs from the body's top-left corner up to (21, 6.5), and the
                // three short strokes rise from y = 9 to meet it.
                drawLine(tint, p(3f, 9f), p(21f, 6.5f), line.width, line.cap)
                drawLine(tint, p(7.5f, 9f), p(9f, 6.2f), line.width, line.cap)
                drawLine(tint, p(12f, 9f), p(13.5f, 5.8f), line.width, line.cap)
                drawLine(tint, p(16.5f, 9f), p(18f, 5.5f), line.width, line.cap)
            }
            OwnTVIcon.SERIES -> {
                rr(p(6f, 4f), p(21f, 14f), 2f * s, line)
                drawLine(tint, p(3f, 8f), p(3f, 20f), line.width, line.cap)
                drawLine(tint, p(3f, 20f), p(18f, 20f), line.width, line.cap)
            }
            OwnTVIcon.DOWNLOADS -> {
                drawLine(tint, p(12f, 3f), p(12f, 15f), line.width, line.cap)
                drawLine(tint, p(7f, 10f), p(12f, 15f), line.width, line.cap)
                drawLine(tint, p(17f, 10f), p(12f, 15f), line.width, line.cap)
                drawLine(tint, p(5f, 20f), p(19f, 20f), line.width, line.cap)
            }
            OwnTVIcon.MENU -> {
                drawLine(tint, p(4f, 7f), p(20f, 7f), line.width, line.cap)
                drawLine(tint, p(4f, 12f), p(20f, 12f), line.width, line.cap)
                drawLine(tint, p(4f, 17f), p(20f, 17f), line.width, line.cap)
            }
            OwnTVIcon.SORT -> {
                drawLine(tint, p(4f, 7f), p(20f, 7f), line.width, line.cap)
                drawLine(tint, p(4f, 12f), p(14f, 12f), line.width, line.cap)
                drawLine(tint, p(4f, 17f), p(9f, 17f), line.width, line.cap)
            }
            OwnTVIcon.HISTORY -> {
                // A clock face of radius 9 units; the hands run up from the centre and out to (16,
                // 14).
                drawCircle(tint, 9f * s, p(12f, 12f), style = line)
                drawLine(tint, p(12f, 7f), p(12f, 12f), line.width, line.cap)
                drawLine(tint, p(12f, 12f), p(16f, 14f), line.width, line.cap)
            }
            OwnTVIcon.SEARCH -> {
                drawCircle(tint, 6.5f * s, p(10.5f, 10.5f), style = line)
                drawLine(tint, p(15.5f, 15.5f), p(20f, 20f), line.width, line.cap)
            }
            OwnTVIcon.STAR -> {
                // Five-pointed star alternating outer and inner radius, starting at the top
                val star = Path().apply {
                    val outer = 9f * s
                    val inner = 3.7f * s
                    val center = p(12f, 12f)
                    for (i in 0 until 10) {
                        // Vertices alternate between even (outer) and odd (inner). Each step turns
                        // π/5, which is 36°, and the −π/2 offset puts vertex 0 straight up,
                        // because screen y grows downward. At s = 1, vertex 0 is (12, 3) and
                        // vertex 1, at −54° with r = 3.7, is about (14.17, 9.01).
                        val r = if (i % 2 == 0) outer else inner
                        val a = Math.PI / 5 * i - Math.PI / 2
                        val x = center.x + (r * cos(a)).toFloat()
                        val y = center.y + (r * sin(a)).toFloat()
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                }
                // With filled, the whole star is filled; otherwise it is stroked with the shared
                // line.
                drawPath(star, tint, style = if (filled) Fill else line)
            }
            OwnTVIcon.FAVORITE -> {
                // A bookmark outline whose lower edge dips to a notch at (12, 16) between the two
                // bottom corners.
                val bm = Path().apply {
                    moveTo(p(7f, 4f).x, p(7f, 4f).y)
                    lineTo(p(17f, 4f).x, p(17f, 4f).y)
                    lineTo(p(17f, 20f).x, p(17f, 20f).y)
                    lineTo(p(12f, 16f).x, p(12f, 16f).y)
                    lineTo(p(7f, 20f).x, p(7f, 20f).y)
                    close()
                }
                drawPath(bm, tint, style = if (filled) Fill else line)
            }
            OwnTVIcon.PLAY -> {
                val tri = Path().apply { moveTo(p(8f, 5f).x, p(8f, 5f).y); lineTo(p(19f, 12f).x, p(19f, 12f).y); lineTo(p(8f, 19f).x, p(8f, 19f).y); close() }
                drawPath(tri, tint, style = if (filled) Fill else line)
            }
            OwnTVIcon.PERSON -> {
                drawCircle(tint, 3.6f * s, p(12f, 8f), style = line)
                // When filled, the head is filled over its outline, while the shoulder arc below
                // stays stroked. The arc sweeps 180° from the left, so it is the top half of a
                // radius-7 circle centred at (12, 20).
                if (filled) drawCircle(tint, 3.6f * s, p(12f, 8f), style = Fill)
                drawArc(tint, 180f, 180f, false, p(5f, 13f), Size(14f * s, 14f * s), style = line)
            }
            OwnTVIcon.ADD -> {
                drawLine(tint, p(12f, 5f), p(12f, 19f), line.width, line.cap)
                drawLine(tint, p(5f, 12f), p(19f, 12f), line.width, line.cap)
            }
            OwnTVIcon.SETTINGS -> {
                drawLine(tint, p(4f, 8f), p(20f, 8f), line.width, line.cap)
                drawLine(tint, p(4f, 16f), p(20f, 16f), line.width, line.cap)
                // Two slider tracks, with filled knobs at x = 9 on the upper track and x = 15 on
                // the lower one.
                drawCircle(tint, 2.6f * s, p(9f, 8f), style = Fill)
                drawCircle(tint, 2.6f * s, p(15f, 16f), style = Fill)
            }
            OwnTVIcon.PALETTE -> {
                // Compose measures angles clockwise from 3 o'clock. Starting at 110° and sweeping
                // 320° ends at 70°, which leaves a 40° gap centred on the bottom.
                drawArc(tint, 110f, 320f, false, p(3f, 3f), Size(18f * s, 18f * s), style = line)
                drawCircle(tint, 1.3f * s, p(8.5f, 8f), style = Fill)
                drawCircle(tint, 1.3f * s, p(13f, 6.5f), style = Fill)
                drawCircle(tint, 1.3f * s, p(16.5f, 9.5f), style = Fill)
            }
            OwnTVIcon.THEME -> {
                drawCircle(tint, 8f * s, p(12f, 12f), style = line)
                // The oval matches the outline circle (centre 12, radius 8). With useCenter true,
                // the sweep from −90° through 0° to 90° fills the right half as a solid half-disc.
                drawArc(tint, -90f, 180f, true, p(4f, 4f), Size(16f * s, 16f * s), style = Fill)
            }
            OwnTVIcon.ZOOM -> {
                // A frame with L-shaped marks in the top-left and bottom-right inner corners.
                rr(p(4f, 5f), p(20f, 19f), 2f * s, line)
                drawLine(tint, p(7f, 9f), p(7f, 7f), line.width, line.cap)
                drawLine(tint, p(7f, 7f), p(9f, 7f), line.width, line.cap)
                drawLine(tint, p(17f, 15f), p(17f, 17f), line.width, line.cap)
                drawLine(tint, p(17f, 17f), p(15f, 17f), line.width, line.cap)
            }
            OwnTVIcon.PLAYLIST -> {
                drawLine(tint, p(4f, 7f), p(16f, 7f), line.width, line.cap)
                drawLine(tint, p(4f, 12f), p(16f, 12f), line.width, line.cap)
                drawLine(tint, p(4f, 17f), p(11f, 17f), line.width, line.cap)
                val tri = Path().apply {
                    moveTo(p(15f, 14f).x, p(15f, 14f).y)
                    lineTo(p(21f, 17f).x, p(21f, 17f).y)
                    lineTo(p(15f, 20f).x, p(15f, 20f).y)
                    close()
                }
                // The play marker beside the list lines is always filled, whatever the filled flag
                // is.
                drawPath(tri, tint, style = Fill)
            }
            OwnTVIcon.EPG -> {
                rr(p(3f, 4f), p(21f, 20f), 2f * s, line)
                drawLine(tint, p(3f, 9f), p(21f, 9f), line.width, line.cap)
                // The top line at y = 9 forms a header row, and the two verticals at x = 9 and x =
                // 15 split the rest into three columns.
                drawLine(tint, p(9f, 9f), p(9f, 20f), line.width, line.cap)
                drawLine(tint, p(15f, 9f), p(15f, 20f), line.width, line.cap)
            }
            OwnTVIcon.VIDEO -> {
                rr(p(3f, 6f), p(21f, 18f), 2.5f * s, line)
                val tri = Path().apply {
                    moveTo(p(10f, 9f).x, p(10f, 9f).y)
                    lineTo(p(15f, 12f).x, p(15f, 12f).y)
                    lineTo(p(10f, 15f).x, p(10f, 15f).y)
                    close()
                }
                drawPath(tri, tint, style = Fill)
            }
            OwnTVIcon.SHARE -> {
                drawCircle(tint, 2.4f * s, p(6f, 12f), style = line)
                drawCircle(tint, 2.4f * s, p(18f, 6f), style = line)
                drawCircle(tint, 2.4f * s, p(18f, 18f), style = line)
                // The connectors start and end about two units from the node centres, near the
                // circle edges, rather than at the centres themselves.
                drawLine(tint, p(8f, 11f), p(16f, 7f), line.width, line.cap)
                drawLine(tint, p(8f, 13f), p(16f, 17f), line.width, line.cap)
            }
            OwnTVIcon.CHEVRON -> {
                drawLine(tint, p(9f, 5f), p(16f, 12f), line.width, line.cap)
                drawLine(tint, p(16f, 12f), p(9f, 19f), line.width, line.cap)
            }
            OwnTVIcon.PAUSE -> {
                // Filled bars 2.6 units wide, spanning x 8 to 10.6 and 13.4 to 16. They are
                // symmetric about x = 12 with a 2.8-unit gap.
                drawRect(tint, p(8f, 5f), Size(2.6f * s, 14f * s))
                drawRect(tint, p(13.4f, 5f), Size(2.6f * s, 14f * s))
            }
            OwnTVIcon.REWIND -> {
                drawPath(triangle(p(11f, 6f), p(4f, 12f), p(11f, 18f)), tint, style = Fill)
                drawPath(triangle(p(20f, 6f), p(13f, 12f), p(20f, 18f)), tint, style = Fill)
            }
            OwnTVIcon.FORWARD -> {
                drawPath(triangle(p(4f, 6f), p(11f, 12f), p(4f, 18f)), tint, style = Fill)
                drawPath(triangle(p(13f, 6f), p(20f, 12f), p(13f, 18f)), tint, style = Fill)
            }
            OwnTVIcon.SKIP_NEXT -> {
                drawPath(triangle(p(5f, 6f), p(14f, 12f), p(5f, 18f)), tint, style = Fill)
                // The bar spans x 15.6 to 18.2, just right of the triangle's tip at 14.
                drawRect(tint, p(15.6f, 6f), Size(2.6f * s, 12f * s))
            }
            OwnTVIcon.SKIP_PREVIOUS -> {
                // This mirrors SKIP_NEXT: the bar spans x 5.8 to 8.4 and the triangle's tip is at
                // x = 10.
                drawRect(tint, p(5.8f, 6f), Size(2.6f * s, 12f * s))
                drawPath(triangle(p(19f, 6f), p(10f, 12f), p(19f, 18f)), tint, style = Fill)
            }
            OwnTVIcon.AUDIO -> {
                // This speaker is the shared helper's shape shifted one unit right (x 4 to 12). It
                // leaves room for the sound arc, which is centred on 3 o'clock and swept ±55°
                // inside the oval x 13 to 21.
                val speaker = Path().apply {
                    moveTo(p(4f, 9f).x, p(4f, 9f).y)
                    lineTo(p(8f, 9f).x, p(8f, 9f).y)
                    lineTo(p(12f, 5f).x, p(12f, 5f).y)
                    lineTo(p(12f, 19f).x, p(12f, 19f).y)
                    lineTo(p(8f, 15f).x, p(8f, 15f).y)
                    lineTo(p(4f, 15f).x, p(4f, 15f).y)
                    close()
                }
                drawPath(speaker, tint, style = Fill)
                drawArc(tint, -55f, 110f, false, p(13f, 7f), Size(8f * s, 10f * s), style = line)
            }
            OwnTVIcon.SUBTITLE -> {
                rr(p(3f, 5f), p(21f, 19f), 2.5f * s, line)
                drawLine(tint, p(6f, 14f), p(11f, 14f), line.width, line.cap)
                drawLine(tint, p(13f, 14f), p(18f, 14f), line.width, line.cap)
            }
            OwnTVIcon.BACK -> {
                drawLine(tint, p(20f, 12f), p(4f, 12f), line.width, line.cap)
                drawLine(tint, p(4f, 12f), p(10f, 6f), line.width, line.cap)
                drawLine(tint, p(4f, 12f), p(10f, 18f), line.width, line.cap)
            }
            OwnTVIcon.VOLUME_HIGH -> {
                // The local p is passed as a function reference, so the top-level helper can use
                // the same scale. The two arcs share the ±52° sweep; their ovals are centred at
                // (14, 12) and (16.5, 12).
                drawPath(speaker(::p), tint, style = Fill)
                drawArc(tint, -52f, 104f, false, p(11.5f, 8.5f), Size(5f * s, 7f * s), style = line)
                drawArc(tint, -52f, 104f, false, p(12.5f, 6f), Size(8f * s, 12f * s), style = line)
            }
            OwnTVIcon.VOLUME_LOW -> {
                // This is the inner wave of VOLUME_HIGH alone.
                drawPath(speaker(::p), tint, style = Fill)
                drawArc(tint, -52f, 104f, false, p(11.5f, 8.5f), Size(5f * s, 7f * s), style = line)
            }
            OwnTVIcon.VOLUME_MUTE -> {
                drawPath(speaker(::p), tint, style = Fill)
                // The cross spans x 14 to 20, to the right of the speaker, which ends at x = 11.
                drawLine(tint, p(14f, 9f), p(20f, 15f), line.width, line.cap)
                drawLine(tint, p(20f, 9f), p(14f, 15f), line.width, line.cap)
            }
            OwnTVIcon.ASPECT -> {
                rr(p(3f, 5f), p(21f, 19f), 2.5f * s, line)
                drawLine(tint, p(7f, 11f), p(7f, 9f), line.width, line.cap)
                drawLine(tint, p(7f, 9f), p(9f, 9f), line.width, line.cap)
                drawLine(tint, p(17f, 13f), p(17f, 15f), line.width, line.cap)
                drawLine(tint, p(17f, 15f), p(15f, 15f), line.width, line.cap)
            }
            OwnTVIcon.FULLSCREEN -> {
                // Draws an L from the first point through the corner point (x2, y2). Here the
                // corners sit at the grid's outer corners, so the marks point outward.
                fun corner(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
                    drawLine(tint, p(x1, y1), p(x2, y2), line.width, line.cap)
                    drawLine(tint, p(x2, y2), p(x3, y3), line.width, line.cap)
                }
                corner(4f, 9f, 4f, 4f, 9f, 4f)
                corner(20f, 9f, 20f, 4f, 15f, 4f)
                corner(4f, 15f, 4f, 20f, 9f, 20f)
                corner(20f, 15f, 20f, 20f, 15f, 20f)
            }
            OwnTVIcon.FULLSCREEN_EXIT -> {
                // The same L helper as in FULLSCREEN, but the corner points are (9, 9), (15, 9),
                // (9, 15) and (15, 15), so the marks point toward the centre.
                fun notch(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
                    drawLine(tint, p(x1, y1), p(x2, y2), line.width, line.cap)
                    drawLine(tint, p(x2, y2), p(x3, y3), line.width, line.cap)
                }
                notch(9f, 4f, 9f, 9f, 4f, 9f)
                notch(15f, 4f, 15f, 9f, 20f, 9f)
                notch(9f, 20f, 9f, 15f, 4f, 15f)
                notch(15f, 20f, 15f, 15f, 20f, 15f)
            }
            OwnTVIcon.PIP -> {
                rr(p(3f, 5f), p(21f, 19f), 2.5f * s, line)
                // The inset window is filled by drawRect's default style and spans x 12.5 to 19, y
                // 12 to 17, in the frame's lower right.
                drawRect(tint, p(12.5f, 12f), Size(6.5f * s, 5f * s))
            }
            OwnTVIcon.CLOSE -> {
                drawLine(tint, p(6f, 6f), p(18f, 18f), line.width, line.cap)
                drawLine(tint, p(18f, 6f), p(6f, 18f), line.width, line.cap)
            }
            OwnTVIcon.CHECK -> {
                drawLine(tint, p(5f, 13f), p(10f, 18f), line.width, line.cap)
                drawLine(tint, p(10f, 18f), p(19f, 6f), line.width, line.cap)
            }
        }
    }
}

/**
 * Lives outside the Canvas lambda, so it takes the caller's grid-to-pixel mapper instead of
 * reading s. Its outline spans x 3 to 11, one unit left of the AUDIO speaker.
 */
private fun speaker(p: (Float, Float) -> Offset): Path = Path().apply {
    moveTo(p(3f, 9f).x, p(3f, 9f).y)
    lineTo(p(7f, 9f).x, p(7f, 9f).y)
    lineTo(p(11f, 5f).x, p(11f, 5f).y)
    lineTo(p(11f, 19f).x, p(11f, 19f).y)
    lineTo(p(7f, 15f).x, p(7f, 15f).y)
    lineTo(p(3f, 15f).x, p(3f, 15f).y)
    close()
}

/**
 * Each of the 39 constants has a drawing branch in the composable above; adding or renaming a
 * constant means updating that branch.
 */
enum class OwnTVIcon {
    LIVE_TV, MOVIES, SERIES, DOWNLOADS, MENU, SORT, HISTORY, SEARCH, STAR, FAVORITE, PLAY, PERSON, ADD, SETTINGS,
    PALETTE, THEME, ZOOM, PLAYLIST, EPG, VIDEO, SHARE, CHEVRON, PAUSE, REWIND, FORWARD, SKIP_NEXT, SKIP_PREVIOUS,
    AUDIO, SUBTITLE, BACK, VOLUME_HIGH, VOLUME_LOW, VOLUME_MUTE, ASPECT, FULLSCREEN, FULLSCREEN_EXIT, PIP, CLOSE, CHECK
}
