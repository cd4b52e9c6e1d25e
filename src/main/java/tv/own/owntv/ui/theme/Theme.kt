/*
 * Builds the app's colour scheme. OwnTVTheme resolves the primary colour from custom text or an
 * accent, picks a background from the theme mode and system darkness, and derives every surface
 * tone in OwnTVColors by mixing that background toward the text colour. The result is published
 * through a static composition local, which OwnTVTheme.colors reads, together with
 * LocalContentColor and the TV MaterialTheme typography. Dimens holds shared layout sizes.
 */
package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme

val ZeePink = Color(0xFFFF2D87)
val ZeePurple = Color(0xFF7B2FF7)
val DarkSurface = Color(0xFF15151C)

enum class ThemeMode { SYSTEM, LIGHT, DARK, AMOLED_DARK }

/**
 * The primary colour used whenever the custom accent text fails to parse.
 */
enum class AccentColor(val color: Color) {
    ZEE(ZeePink), PURPLE(ZeePurple), BLUE(Color(0xFF007AFF)), GREEN(Color(0xFF30C85E)), ORANGE(Color(0xFFFF9500))
}

/** The palette: every surface tone is a mix of [background] toward [onSurface]. */
@Immutable
class OwnTVColors(val background: Color, val onSurface: Color, val primary: Color) {
    /**
     * lerp at 0 returns background and at 1 returns onSurface, so each tone sits that fraction of
     * the way between them; card, at 0.13, is 13 % of the way.
     */
    private fun mix(f: Float) = lerp(background, onSurface, f)
    val onSurfaceVariant = mix(0.62f)
    val textSecondary = onSurfaceVariant
    val outlineVariant = mix(0.3f)
    val surfaceContainerLowest = mix(0.03f)
    val surfaceContainerLow = mix(0.06f)
    val surfaceContainer = mix(0.09f)
    val surfaceContainerHigh = mix(0.13f)
    val surfaceContainerHighest = mix(0.18f)
    val panel = surfaceContainerLow
    val card = surfaceContainerHigh
    val accent = primary
    val focusGlow = primary
    val focusBorder = primary
    val primaryContainer = primary
    val onPrimaryContainer = Color.White
    val secondaryContainer = ZeePurple
    val onSecondaryContainer = Color.White
    val error = Color(0xFFFF5A5F)
}

/**
 * A static local recomposes the whole subtree when its value changes; the default serves content
 * composed without OwnTVTheme.
 */
private val LocalOwnTVColors = staticCompositionLocalOf { OwnTVColors(Color.Black, Color.White, ZeePink) }

object OwnTVTheme {
    val colors: OwnTVColors
        /**
         * Read-only composable, so it can be read during composition without creating a group;
         * callers must be inside composition.
         */
        @Composable @ReadOnlyComposable get() = LocalOwnTVColors.current
}

/** Custom accent text (e.g. "#22AAFF") wins when it parses; otherwise [accent] is used. */
@Composable
fun OwnTVTheme(
    themeMode: ThemeMode,
    accent: AccentColor,
    systemDark: Boolean,
    customAccent: String,
    content: @Composable () -> Unit,
) {
    // parseColor throws on text it rejects, and runCatching turns that into null, so the accent
    // colour is used instead of crashing.
    val primary = runCatching { Color(android.graphics.Color.parseColor(customAccent.trim())) }.getOrNull() ?: accent.color
    // LIGHT is light; DARK and AMOLED_DARK are dark; SYSTEM follows systemDark.
    val dark = themeMode != ThemeMode.LIGHT && (themeMode != ThemeMode.SYSTEM || systemDark)
    // themeMode is a key as well as dark because AMOLED_DARK and DARK are both dark but need
    // different backgrounds.
    val colors = remember(themeMode, dark, primary) {
        // AMOLED_DARK is checked before dark, so it wins and gets a pure black background.
        val bg = when { themeMode == ThemeMode.AMOLED_DARK -> Color.Black; dark -> Color(0xFF121218); else -> Color(0xFFF3F3F6) }
        OwnTVColors(bg, if (dark) Color(0xFFF2F2F7) else Color(0xFF16161C), primary)
    }
    // Setting LocalContentColor makes TV Material text with no explicit colour use onSurface.
    CompositionLocalProvider(LocalOwnTVColors provides colors, LocalContentColor provides colors.onSurface) {
        MaterialTheme(typography = OwnTVTypography, content = content)
    }
}

object Dimens {
    val railWidth = 72.dp
    val railWidthExpanded = 240.dp
    val railPillSize = 48.dp
    val gapSmall = 8.dp
    val gapLarge = 20.dp
    val focusBorderWidth = 2.dp
    val topBarHeight = 64.dp
    val screenPaddingH = 32.dp
    val screenPaddingV = 20.dp
}
