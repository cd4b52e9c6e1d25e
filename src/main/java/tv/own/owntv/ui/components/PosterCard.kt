/*
 * Compose pieces for browsing media: a poster tile, a resume-or-restart dialog and a grid of
 * category folders. PosterCard stacks its layers inside a FocusableSurface: the cropped image,
 * then a bottom scrim holding the title, rating and progress bar, then the favourite star. It
 * reports focus gains through onFocus, separately from clicks. ResumeDialog formats its position
 * with formatPosition and moves focus to the Resume button once it has been composed.
 * CategoryFolderGrid lays folders out in adaptive columns, and each tile hands its own folder to
 * onOpen.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.own.owntv.features.movies.VisibleCategory
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.ZeeBrushes
import tv.own.owntv.ui.theme.ZeeCardShape
import tv.own.owntv.ui.theme.glassPanel

/** 2:3 poster with the title over a scrim, a favourite star, the rating and a watched-progress bar. */
@Composable
fun PosterCard(
    imageUrl: String?,
    title: String,
    rating: Double?,
    isFavorite: Boolean,
    progressFraction: Float?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette comes from the composition local set by OwnTVTheme; with no OwnTVTheme above, it
    // falls back to the default black-and-white palette.
    val c = OwnTVTheme.colors
    FocusableSurface(
        onClick = onClick,
        modifier = modifier.aspectRatio(2f / 3f).onFocusChanged { if (it.isFocused) onFocus() },
        shape = ZeeCardShape,
        containerColor = c.card,
        focusedContainerColor = c.card,
        scale = 1.06f,
    ) {
        // A null, empty or whitespace-only URL skips the image, and the plain card tone shows
        // instead.
        if (!imageUrl.isNullOrBlank()) {
            // Crop fills the whole 2:3 frame and cuts off whatever overflows it.
            AsyncImage(imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The scrim sits behind the text block only, anchored to the bottom edge so the text stays
        // readable over any image.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(ZeeBrushes.bottomScrim()).padding(8.dp)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Null, zero or negative ratings show nothing. A rating of 8 renders as "★ 8.0", and
            // String.format uses the default locale, so the decimal separator can vary.
            rating?.takeIf { it > 0 }?.let { Text("★ %.1f".format(it), color = Color.White, style = MaterialTheme.typography.bodySmall) }
            // The bar appears only for a positive fraction; null or 0 hides it entirely instead of
            // drawing an empty track.
            if (progressFraction != null && progressFraction > 0f) {
                Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.3f))) {
                    // The fill width is clamped to the track: 0.4 fills 40 %, and 1.7 fills it
                    // completely rather than overflowing.
                    Box(Modifier.fillMaxWidth(progressFraction.coerceIn(0f, 1f)).height(3.dp).background(c.primary))
                }
            }
        }
        // The star is declared last so it draws above both the image and the scrim.
        if (isFavorite) OwnTVIcon(OwnTVIcon.STAR, tint = c.primary, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(18.dp), filled = true)
    }
}

/** Asks whether to resume at [resumePositionMs] or start over; Back dismisses. */
@Composable
fun ResumeDialog(resumePositionMs: Long, onResume: () -> Unit, onStartOver: () -> Unit, onDismiss: () -> Unit) {
    // remember keeps one requester across recompositions, so the one attached to the button is the
    // one the effect focuses.
    val focus = remember { FocusRequester() }
    // Back and outside taps reach onDismiss through the dialog's dismiss request; only the two
    // buttons call onResume or onStartOver.
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.width(420.dp).glassPanel().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Resume playback?", color = OwnTVTheme.colors.onSurface, style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only this button carries the requester, so Resume is the one that gets the
                // initial focus.
                OwnTVButton("Resume from ${formatPosition(resumePositionMs)}", onResume, Modifier.focusRequester(focus), icon = OwnTVIcon.PLAY)
                OwnTVButton("Start over", onStartOver, style = OwnTVButtonStyle.SECONDARY)
            }
        }
        // The effect runs once, when the dialog content enters composition. If requestFocus fails,
        // for instance because the requester is not yet attached, runCatching swallows it and the
        // dialog opens with no preset focus.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}

/** 3 725 000 ms → "1:02:05", 65 000 ms → "1:05". */
internal fun formatPosition(ms: Long): String {
    // Negative input clamps to 0 and gives "0:00". Integer division drops the milliseconds, so 65
    // 999 ms counts as 65 s.
    val s = ms.coerceAtLeast(0L) / 1000
    // The minutes field is s / 60 % 60 only in the hour form. The short form keeps whole minutes
    // unpadded, so 3 599 s gives "59:59" and 3 600 s gives "1:00:00".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The root view of a section: one tile per category folder, with its item count. */
@Composable
fun CategoryFolderGrid(
    folders: List<VisibleCategory>,
    onOpen: (VisibleCategory) -> Unit,
    gridState: LazyGridState,
    modifier: Modifier = Modifier,
) {
    val c = OwnTVTheme.colors
    // Adaptive fits as many columns of at least 200 dp as the width allows: 1 000 dp with 12 dp
    // gaps gives (1 000 + 12) / 212, which is 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 200.dp),
        modifier = modifier,
        state = gridState,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every tile has a fixed height of 88 dp, and a click passes its own folder to onOpen.
        items(folders) { f ->
            FocusableSurface(onClick = { onOpen(f) }, modifier = Modifier.height(88.dp), scale = 1.04f) { focused ->
                Column(Modifier.padding(14.dp)) {
                    // The focused flag supplied by FocusableSurface switches the name to the
                    // primary colour.
                    Text(f.option.name, color = if (focused) c.primary else c.onSurface, style = MaterialTheme.typography.titleSmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(formatCount(f.count), color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
