/*
 * Lays out the programme guide: a toolbar and status line, a time header, one row per channel and
 * an optional review panel of suggested guide matches. Each channel row places programme blocks
 * along a shared time strip. Every horizontal position comes from the local x() function, which
 * maps a time in the window to an offset across the strip, so the header, blocks and now-line
 * agree. Programmes are looked up by the channel's xmlTvKey. Clicking a channel name asks the view
 * model to match it, and clicking a past programme of a catch-up channel starts catch-up playback.
 */
package tv.own.owntv.features.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.components.SearchBar
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.zeeButtonShape

private val NameWidth = 180.dp

/** Search, refresh and auto-match on top; channel rows across the time window; review list. */
@Composable
internal fun EpgGuide(
    vm: EpgViewModel,
    state: EpgUiState,
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    modifier: Modifier,
) {
    val programmes by vm.programmes.collectAsStateWithLifecycle()
    val review by vm.review.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val colors = OwnTVTheme.colors
    Row(
        modifier
            .fillMaxSize()
            .onFocusChanged { if (it.hasFocus) onChildFocused() }
            .padding(horizontal = Dimens.screenPaddingH, vertical = Dimens.screenPaddingV),
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SearchBar(query = query, onQueryChange = vm::search, modifier = Modifier.weight(1f), placeholder = "Search channels (# for 0-9)…")
                OwnTVButton(label = if (state.refreshing) "Refreshing…" else "Refresh", onClick = vm::refresh, enabled = !state.refreshing)
                OwnTVButton(label = "Auto-match", onClick = vm::autoMatch, style = OwnTVButtonStyle.SECONDARY)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                listOfNotNull(state.stats, "${state.catchupCount} catch-up channels", state.message).joinToString(" · "),
                color = if (state.isError) Color(0xFFFF6B6B) else colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            if (state.channels.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The first matching case wins: no guide sources at all, then a search with no
                    // hits, then an empty window.
                    Text(
                        when {
                            !state.hasEpgSources -> "No guide yet. Refresh imports the playlist's guide."
                            query.isNotBlank() -> "No channels with guide data match “${query.trim()}”"
                            else -> "No programmes in this time window."
                        },
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // The strip width is what remains after the name column and the 8dp gap, never
                    // below 120dp. On a 900dp-wide box it is 712dp.
                    val strip = (maxWidth - NameWidth - 8.dp).coerceAtLeast(120.dp)
                    // The span is at least 1 ms, so x() never divides by zero when the window is
                    // empty.
                    val span = (state.windowEnd - state.windowStart).coerceAtLeast(1L).toFloat()
                    // Linear map from time to offset. With a two-hour window (7,200,000 ms) and a
                    // 600dp strip, a time 30 minutes after windowStart lands at 600 × 0.25 =
                    // 150dp. Times outside the window give offsets below 0 or beyond the strip.
                    fun x(t: Long): Dp = strip * ((t - state.windowStart) / span)
                    Column {
                        TimeHeader(state, ::x)
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Keyed by channel id, so focus and scroll stay with a channel when
                            // the list changes.
                            items(state.channels, key = { it.id }) { ch ->
                                ChannelRow(ch, programmes[ch.xmlTvKey].orEmpty(), state, strip, ::x,
                                    onName = { vm.matchOne(ch) },
                                    onProgramme = { p ->
                                        when {
                                            // Only a finished programme on a catch-up channel does
                                            // anything. Fullscreen opens only if playCatchup
                                            // returns true.
                                            p.stopMs <= state.now && ch.catchup -> scope.launch { if (vm.playCatchup(ch, p)) onFullscreen() }
                                        }
                                    })
                            }
                        }
                    }
                }
            }
        }
        if (review.isNotEmpty()) {
            Column(Modifier.width(340.dp).padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Review matches", color = colors.onSurface, style = MaterialTheme.typography.titleMedium)
                OwnTVButton(label = "Close", onClick = vm::dismissReview, style = OwnTVButtonStyle.SECONDARY)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(review, key = { it.channel.id }) { s ->
                        FocusableSurface(onClick = { vm.accept(s) }, modifier = Modifier.fillMaxWidth(), shape = zeeButtonShape, contentAlignment = Alignment.CenterStart) {
                            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Text(s.channel.name, color = colors.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Shows the guide display name, or the guide id when there is no
                                // name, and the score as a rounded percentage: 0.874 gives 87%.
                                Text(
                                    "→ ${s.displayName ?: s.epgChannelId} · ${(s.score * 100).roundToInt()}% · Accept",
                                    color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TimeHeader(state: EpgUiState, x: (Long) -> Dp) {
    // Times are formatted in the device's default time zone.
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    Box(Modifier.fillMaxWidth().height(24.dp)) {
        var t = state.windowStart
        // Places a label every 30 minutes (1,800,000 ms) from windowStart. Each label is offset by
        // the name column and gap, so it sits over that time's position on the strip.
        while (t < state.windowEnd) {
            Text(fmt.format(Date(t)), Modifier.offset(x = NameWidth + 8.dp + x(t)), color = OwnTVTheme.colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            t += 1_800_000L
        }
        // The marker for now is drawn 5dp left of the now position.
        Text("▼", Modifier.offset(x = NameWidth + 8.dp + x(state.now) - 5.dp), color = OwnTVTheme.colors.primary, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun ChannelRow(
    ch: ChannelEntity,
    progs: List<EpgProgrammeEntity>,
    state: EpgUiState,
    strip: Dp,
    x: (Long) -> Dp,
    onName: () -> Unit,
    onProgramme: (EpgProgrammeEntity) -> Unit,
) {
    val colors = OwnTVTheme.colors
    Row(Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FocusableSurface(onClick = onName, modifier = Modifier.width(NameWidth).fillMaxHeight(), shape = zeeButtonShape, contentAlignment = Alignment.CenterStart) {
            Text(ch.name, Modifier.padding(horizontal = 10.dp), color = colors.onSurface, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.width(strip).fillMaxHeight()) {
            progs.forEach { p ->
                val s = maxOf(p.startMs, state.windowStart)
                val e = minOf(p.stopMs, state.windowEnd)
                // A programme entirely outside the window has e ≤ s and is skipped.
                if (e > s) {
                    // A past programme of a catch-up channel is marked ⟲ and plays its catch-up URL.
                    val replay = ch.catchup && p.stopMs <= state.now
                    FocusableSurface(
                        onClick = { onProgramme(p) },
                        modifier = Modifier.offset(x = x(s)).width((x(e) - x(s) - 2.dp).coerceAtLeast(1.dp)).fillMaxHeight(),
                        shape = zeeButtonShape,
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            (if (replay) "⟲ " else "") + p.title,
                            Modifier.padding(horizontal = 8.dp),
                            color = if (p.stopMs <= state.now && !replay) colors.onSurfaceVariant else colors.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The now-line is drawn after the blocks, so it sits on top of them.
            Box(Modifier.offset(x = x(state.now)).width(2.dp).fillMaxHeight().background(colors.primary))
        }
    }
}
