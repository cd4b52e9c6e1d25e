/*
 * Draws the video under a bottom overlay of title, subtitle line, time, error and transport
 * buttons, all read from the shared OwnTVPlayer's state flows. Button clicks call straight into
 * the player, and the overlay redraws from the flows those calls change. One string holds which
 * track dialog is open ("Audio" or "Subtitles"), and Back closes that dialog before it stops
 * playback.
 */
package tv.own.owntv.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import org.koin.compose.koinInject
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.formatPosition
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.zeeCardShape
import tv.own.owntv.ui.theme.zeePillShape

/** Full-screen player over the shared OwnTVPlayer. Back stops playback and returns. */
@Composable
fun PlayerScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // koinInject supplies the same player instance the rest of the app drives.
    val player: OwnTVPlayer = koinInject()
    val meta by player.meta.collectAsStateWithLifecycle()
    val position by player.position.collectAsStateWithLifecycle()
    val duration by player.duration.collectAsStateWithLifecycle()
    val playing by player.isPlaying.collectAsStateWithLifecycle()
    val buffering by player.buffering.collectAsStateWithLifecycle()
    val error by player.error.collectAsStateWithLifecycle()
    val nav by player.navState.collectAsStateWithLifecycle()
    val zoom by player.zoomMode.collectAsStateWithLifecycle()
    val audio by player.audioTracks.collectAsStateWithLifecycle()
    val subs by player.subtitleTracks.collectAsStateWithLifecycle()
    // null when no dialog is shown; otherwise the dialog title, which also decides which track
    // list and selector are used.
    var dialog by remember { mutableStateOf<String?>(null) }
    val playFocus = remember { FocusRequester() }

    // An open dialog swallows Back; only a second Back stops the player and leaves the screen.
    BackHandler { if (dialog != null) dialog = null else { player.stop(); onBack() } }
    // Runs once per entry into the screen and targets the play/pause button.
    LaunchedEffect(Unit) { requestTrackFocusA(playFocus) }

    Box(modifier.fillMaxSize().background(Color.Black)) {
        MpvVideoSurface(player, Modifier.fillMaxSize())
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 48.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(meta.title.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color.White)
            // Joins whichever of subtitle and year are set with " · "; when neither is set, the
            // line is left out.
            val sub = listOfNotNull(meta.subtitle, meta.year).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.8f))
            val time = when {
                // Live items show LIVE with no clock; VOD shows position / duration once the
                // duration is known, else the position alone.
                player.isLiveContent() -> "LIVE"
                duration > 0 -> "${formatPosition(position)} / ${formatPosition(duration)}"
                else -> formatPosition(position)
            }
            // Buffering adds a loading suffix to whichever time text applies.
            Text(if (buffering) "$time · Loading…" else time, style = MaterialTheme.typography.labelLarge, color = Color.White)
            error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = OwnTVTheme.colors.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Previous and Next appear only when navState allows them, so focus order shifts
                // at the ends of a playlist.
                if (nav.hasPrev) PlayerButton(OwnTVIcon.SKIP_PREVIOUS, "Previous") { player.previous() }
                // Seeks are relative to the last collected position; seekTo clamps the result into
                // range.
                PlayerButton(OwnTVIcon.REWIND, "Back 10 s") { player.seekTo(position - 10_000L) }
                PlayerButton(if (playing) OwnTVIcon.PAUSE else OwnTVIcon.PLAY, if (playing) "Pause" else "Play", Modifier.focusRequester(playFocus)) {
                    player.togglePause()
                }
                PlayerButton(OwnTVIcon.FORWARD, "Forward 10 s") { player.seekTo(position + 10_000L) }
                if (nav.hasNext) PlayerButton(OwnTVIcon.SKIP_NEXT, "Next") { player.next() }
                PlayerButton(OwnTVIcon.ASPECT, "Zoom", text = zoom.name) {
                    // Cycles through ZoomMode in declaration order and wraps: FORCE_4_3 goes back
                    // to FIT.
                    player.setZoomMode(ZoomMode.entries[(zoom.ordinal + 1) % ZoomMode.entries.size])
                }
                PlayerButton(OwnTVIcon.AUDIO, "Audio") { dialog = "Audio" }
                PlayerButton(OwnTVIcon.SUBTITLE, "Subtitles") { dialog = "Subtitles" }
            }
        }
        dialog?.let { d ->
            val options = if (d == "Audio") audio else listOf(TrackOption(-1, "Off", subs.none { it.selected })) + subs
            TrackDialog(d, options, Modifier.align(Alignment.CenterEnd)) { id ->
                if (d == "Audio") player.selectAudio(id) else player.selectSubtitle(id.takeIf { it >= 0 })
                dialog = null
            }
        }
    }
}

/**
 * Pill-shaped icon button; the icon turns primary when focused, and label is only a content
 * description unless text is also given.
 */
@Composable
private fun PlayerButton(icon: OwnTVIcon, label: String, modifier: Modifier = Modifier, text: String? = null, onClick: () -> Unit) {
    FocusableSurface(onClick = onClick, modifier = modifier.semantics { contentDescription = label }, shape = zeePillShape, scale = 1.1f) { f ->
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OwnTVIcon(icon, tint = if (f) OwnTVTheme.colors.primary else Color.White, modifier = Modifier.size(24.dp))
            text?.let { Text(it, Modifier.padding(start = 8.dp), color = Color.White, style = MaterialTheme.typography.labelMedium) }
        }
    }
}

/** Audio or subtitle track list; the selected entry (else the first) takes focus when it opens. */
@Composable
private fun TrackDialog(title: String, options: List<TrackOption>, modifier: Modifier, onPick: (Int) -> Unit) {
    val colors = OwnTVTheme.colors
    val focus = remember { FocusRequester() }
    // Index of the selected option, or 0 when none is: coerceAtLeast turns indexOfFirst's -1 into
    // 0.
    val focused = options.indexOfFirst { it.selected }.coerceAtLeast(0)
    // Keyed on title, so switching between the two dialogs requests focus again.
    LaunchedEffect(title) { requestTrackFocusA(focus) }
    Column(
        modifier.padding(32.dp).width(360.dp).clip(zeeCardShape).background(colors.surfaceContainer).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = colors.onSurface)
        // An empty list shows a note and leaves no row holding the focus requester.
        if (options.isEmpty()) Text("No tracks", color = colors.onSurfaceVariant)
        options.forEachIndexed { i, t ->
            FocusableSurface(
                onClick = { onPick(t.id) },
                modifier = (if (i == focused) Modifier.focusRequester(focus) else Modifier).fillMaxWidth(),
                shape = zeePillShape,
            ) { f ->
                Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.label, Modifier.weight(1f), color = if (f) colors.primary else colors.onSurface)
                    if (t.selected) OwnTVIcon(OwnTVIcon.CHECK, tint = colors.primary, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
