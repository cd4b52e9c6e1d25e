/*
 * Builds the app's TV Material typography from two bundled variable fonts: Cairo for display,
 * headline and large-title styles, and Inter for every other text style set here. Each family
 * registers one variable font file at several weights, and Compose picks the entry that matches
 * each TextStyle's fontWeight.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Typography
import tv.own.owntv.R

/**
 * Typography — two families, loaded as variable fonts:
 *
 *  - **Cairo** (`cairo_variable`) — headings / display, paired with SemiBold/Bold weights.
 *  - **Inter** (`inter_variable`) — body / labels / chrome.
 *
 * Both are bundled in res/font/ (variable fonts, weight selected per TextStyle).
 */

private fun cairo(weight: FontWeight) = Font(R.font.cairo_variable, weight)
/**
 * Both helpers point at the same variable font resource and differ only by weight, so each family
 * entry is one file at a different weight setting.
 */
private fun inter(weight: FontWeight) = Font(R.font.inter_variable, weight)

/**
 * Covers the weights the Cairo styles request (Bold, SemiBold) plus Black; a style asking for a
 * weight not listed gets Compose's nearest-match choice from these.
 */
val CairoFamily = FontFamily(
    cairo(FontWeight.SemiBold),
    cairo(FontWeight.Bold),
    cairo(FontWeight.Black)
)

/**
 * Lists the weights the Inter styles below request: Normal for body, and SemiBold or Bold for
 * titles and labels.
 */
val InterFamily = FontFamily(
    inter(FontWeight.Normal),
    inter(FontWeight.Medium),
    inter(FontWeight.SemiBold),
    inter(FontWeight.Bold)
)

/**
 * Letter spacing is in em, so it scales with font size: -0.02em at 40sp is -0.8sp, and 0.1em at
 * 12sp is 1.2sp. Typography slots not passed here keep the library defaults.
 */
val OwnTVTypography = Typography(
    // ── Headings (Cairo, heavy) ──────────────────────────────────────────────
    displayLarge = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold,
        fontFamily = CairoFamily, letterSpacing = (-0.02).em, lineHeight = 48.sp),
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold,
        fontFamily = CairoFamily, letterSpacing = (-0.02).em, lineHeight = 36.sp),
    headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold,
        fontFamily = CairoFamily, letterSpacing = (-0.015).em, lineHeight = 30.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = CairoFamily, letterSpacing = (-0.01).em, lineHeight = 28.sp),

    // ── UI text (Inter) ──────────────────────────────────────────────────────
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = InterFamily, lineHeight = 24.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = InterFamily, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal,
        fontFamily = InterFamily, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal,
        fontFamily = InterFamily, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal,
        fontFamily = InterFamily, lineHeight = 16.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = InterFamily, letterSpacing = 0.05.em, lineHeight = 18.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold,
        fontFamily = InterFamily, letterSpacing = 0.1.em, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold,
        fontFamily = InterFamily, letterSpacing = 0.08.em, lineHeight = 14.sp)
)
