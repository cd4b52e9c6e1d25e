/*
 * Lays out the signed-in app around a section bar and the selected section's screen. A local
 * fullscreen flag replaces the whole tree with PlayerScreen. Closing the player clears the flag
 * and asks Movies to restore focus. Focus tracking decides what Back does. Child screens call
 * onChildFocused to mark focus as inside content, and the section bar's focus listener clears that
 * mark. A FocusRequester on the selected tab lets Back, and the first composition, move focus onto
 * the bar.
 */
package tv.own.owntv.features.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.features.epg.EpgScreen
import tv.own.owntv.features.home.DashboardScreen
import tv.own.owntv.features.live.LiveScreen
import tv.own.owntv.features.movies.MoviesScreen
import tv.own.owntv.features.series.SeriesScreen
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.features.shell.components.ZeeTopBar
import tv.own.owntv.player.PlayerScreen
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.ThemeMode
import tv.own.owntv.ui.theme.zeePillShape

/**
 * The signed-in app: top bar with the section title, the section bar (with Exit), the offline
 * banner and the selected section; a screen's onFullscreen swaps everything for the player.
 */
@Composable
fun OwnTVShell(
    selectedSection: MainSection,
    onSectionSelected: (MainSection) -> Unit,
    activeTheme: ThemeMode,
    uiZoomPercent: Int,
    onUiZoomPreview: (Int) -> Unit,
    selectedAvatarId: Int,
    onAvatarSelected: (Int) -> Unit,
    selectedProfileName: String?,
    sourceSummary: String?,
    offlineBannerVisible: Boolean,
    onExitApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept with remember, not rememberSaveable, so player mode doesn't survive a configuration
    // change.
    var fullscreen by remember { mutableStateOf(false) }
    // Movies re-focuses the poster that was playing once the player closes.
    var restoreMovies by remember { mutableStateOf(false) }
    if (fullscreen) {
        // Because this returns early, everything remembered below leaves composition while the
        // player shows; on return barFocus and inContent are recreated (inContent false) and the
        // LaunchedEffect runs again.
        PlayerScreen(onBack = { fullscreen = false; restoreMovies = true }, modifier = modifier)
        return
    }
    val c = OwnTVTheme.colors
    // Attached only to the selected section's tab, so requesting it focuses the current section.
    val barFocus = remember { FocusRequester() }
    var inContent by remember { mutableStateOf(false) }
    val onFullscreen = { fullscreen = true }
    // Passed to every section screen; these screens call it when focus enters them, and that is
    // what enables Back to return to the bar.
    val onChildFocused = { inContent = true }
    // Back leaves a screen for the section bar, then another section for Home; at Home's bar it
    // falls through to the activity.
    BackHandler(enabled = inContent || selectedSection != MainSection.HOME) {
        // Trace: focus in Movies content, Back focuses the bar (its listener sets inContent
        // false); Back again selects Home; at Home with focus on the bar the handler is disabled.
        // runCatching covers requestFocus throwing while the requester isn't attached.
        if (inContent) runCatching { barFocus.requestFocus() } else onSectionSelected(MainSection.HOME)
    }
    // Keyed on Unit, so it runs once each time this part enters composition, putting initial focus
    // on the selected tab.
    LaunchedEffect(Unit) { runCatching { barFocus.requestFocus() } }

    Column(modifier) {
        ZeeTopBar(title = selectedSection.title)
        // onFocusChanged sits outside focusGroup, so it sees focus on any tab or on Exit and marks
        // focus as back on the bar.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenPaddingH)
                .onFocusChanged { if (it.hasFocus) inContent = false }
                .focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MainSection.entries.forEach { s ->
                val selected = s == selectedSection
                // Tabs follow MainSection declaration order; clicking a tab hands the section to
                // onSectionSelected and does not switch anything here itself.
                SectionTab(s.title, selected, if (selected) Modifier.focusRequester(barFocus) else Modifier) { onSectionSelected(s) }
            }
            Spacer(Modifier.weight(1f))
            // Exit is never drawn as selected; the weighted Spacer pushes it to the far end of the
            // row.
            SectionTab("Exit", false, onClick = onExitApp)
        }
        if (offlineBannerVisible) {
            Text(
                "You're offline. Showing your saved library.",
                Modifier
                    .padding(horizontal = Dimens.screenPaddingH, vertical = 8.dp)
                    .fillMaxWidth()
                    .background(c.error.copy(alpha = 0.2f), zeePillShape)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = c.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // weight(1f) gives the selected screen all height left under the bar and banner.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (selectedSection) {
                MainSection.HOME -> DashboardScreen(onOpenSection = onSectionSelected, onChildFocused = onChildFocused)
                MainSection.LIVE_TV -> LiveScreen(onFullscreen, onChildFocused)
                MainSection.GUIDE -> EpgScreen(onFullscreen, onChildFocused)
                // Movies gets restoreFocus after the player closes and calls onRestored to clear
                // it, so the restore happens once.
                MainSection.MOVIES -> MoviesScreen(
                    onFullscreen, onChildFocused, restoreFocus = restoreMovies, onRestored = { restoreMovies = false },
                )
                MainSection.SERIES -> SeriesScreen(onFullscreen, onChildFocused)
                MainSection.SETTINGS -> SettingsScreen(
                    activeTheme, uiZoomPercent, onUiZoomPreview, selectedAvatarId, onAvatarSelected,
                    selectedProfileName, sourceSummary, onChildFocused,
                )
            }
        }
    }
}

/**
 * A pill tab. The selected one keeps primaryContainer whether focused or not. An unselected one
 * switches to surfaceContainerHighest when focused, and its text brightens from onSurfaceVariant
 * to onSurface, using the Boolean that FocusableSurface passes to the content.
 */
@Composable
private fun SectionTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = OwnTVTheme.colors
    val bg = if (selected) c.primaryContainer else Color.Transparent
    FocusableSurface(
        onClick = onClick,
        modifier = modifier,
        shape = zeePillShape,
        containerColor = bg,
        focusedContainerColor = if (selected) bg else c.surfaceContainerHighest,
        borderColor = c.onSurface,
        scale = 1.05f,
        contentAlignment = Alignment.Center,
    ) { f ->
        Text(
            label,
            Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = if (selected) c.onPrimaryContainer else if (f) c.onSurface else c.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
