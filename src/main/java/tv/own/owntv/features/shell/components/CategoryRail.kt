/*
 * Draws a side rail of category pills for focus-driven TV navigation. The outer Box always
 * reserves the collapsed width, while the list inside widens over neighbouring content once focus
 * has stayed in it briefly. Three pieces of state are shared: hasFocus, query and expanded.
 * hasFocus is set from the list's focus callback and drives expansion, the search field and
 * clearing of the query. When focus enters, it is routed through FocusRequesters to the selected
 * pill or to the search field. RailPill styles each entry from its selection and its own focus,
 * and RailCategory supplies the text and icon.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.SearchBar
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.brandGradientBackground
import tv.own.owntv.ui.theme.glassPanel
import tv.own.owntv.ui.theme.neonGlow

// A compact category rail. Collapsed it shows icon pills; while it holds focus
// it expands to show full names and a search field that filters the list.
@Composable
fun CategoryRail(
    categories: List<RailCategory>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onFocused: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = OwnTVTheme.colors
    // Written only by the list's onFocusChanged callback, so it is true while any descendant of
    // the list holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Holds positions into categories, not into the filtered list, so selection checks and
    // onSelect keep using original indices; for "News", "Sports", "Kids" and query " sp " the
    // trimmed filter gives [1], and an empty or blank query gives every index.
    val visibleIndices = remember(categories, query) {
        val q = query.trim()
        if (q.isEmpty()) {
            categories.indices.toList()
        } else {
            categories.indices.filter { index ->
                categories[index].fullName.contains(q, ignoreCase = true)
            }
        }
    }
    var expanded by remember { mutableStateOf(false) }

    // Expansion waits 120 ms after focus arrives; if focus leaves sooner, the key change cancels
    // this effect before expanded is set, so a quick pass through the rail never widens it, while
    // collapsing happens at once.
    LaunchedEffect(hasFocus) {
        if (hasFocus) {
            delay(120)
            expanded = true
        } else {
            expanded = false
        }
    }

    // Animates between the collapsed and expanded widths over 150 ms, following expanded rather
    // than hasFocus.
    val width by animateDpAsState(
        targetValue = if (expanded) Dimens.railWidthExpanded else Dimens.railWidth,
        animationSpec = tween(150),
        label = "railWidth",
    )
    val listState = rememberLazyListState()
    // Attached only to the pill whose index equals selectedIndex, so a request fails when that
    // pill is filtered out or not composed; every request is therefore wrapped in runCatching.
    val selectedRequester = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Keeps the selected pill scrolled into view when the selection or list size changes while the
    // rail is unfocused, and skips scrolling while focused so it does not fight the user's own
    // movement.
    LaunchedEffect(selectedIndex, categories.size) {
        if (!hasFocus && selectedIndex in categories.indices) runCatching { listState.scrollToItem(selectedIndex) }
    }

    // The outer box keeps the collapsed width in the layout; the list grows
    // past it from the left edge when expanded.
    Box(modifier = modifier.fillMaxHeight().width(Dimens.railWidth).zIndex(1f)) {
        LazyColumn(
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .width(width)
                .glassPanel(shape = RoundedCornerShape(0.dp))
                .onFocusChanged { state ->
                    val entered = state.hasFocus && !hasFocus
                    // entered is read before this update, so it is true only on the transition
                    // from unfocused to focused and not on focus moves inside the rail.
                    hasFocus = state.hasFocus
                    // Losing focus clears the query, so the rail always reopens with the full
                    // list.
                    if (state.hasFocus) onFocused() else query = ""
                    // On entry focus the selected pill, or the search field when no valid selection exists.
                    if (entered) scope.launch {
                        // Scrolling first brings the selected pill into composition so its
                        // requester is attached before focus is requested.
                        if (selectedIndex in categories.indices) {
                            runCatching { listState.scrollToItem(selectedIndex) }
                            runCatching { selectedRequester.requestFocus() }
                        } else {
                            // With no valid selection, for example an out-of-range index or an
                            // empty list, the top is shown and focus goes to the search field.
                            runCatching { listState.scrollToItem(0) }
                            runCatching { searchRequester.requestFocus() }
                        }
                    }
                }
                .focusGroup(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = Dimens.gapLarge),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
        ) {
            // The search field exists only while the rail holds focus, so the collapsed rail shows
            // only pills; the fixed key keeps it from clashing with the integer keys below.
            if (hasFocus) item(key = "__rail_search__") {
                SearchBar(
                    query = query,
                    onQueryChange = { query = it },
                    modifier = Modifier
                        .focusRequester(searchRequester)
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    placeholder = "Search categories\u2026",
                )
            }
            // Keys are original category indices, so a pill keeps its identity and state as the
            // filter adds or removes others.
            items(count = visibleIndices.size, key = { m -> visibleIndices[m] }) { n ->
                val i = visibleIndices[n]
                val cat = categories[i]
                val selected = i == selectedIndex
                // Only the selected pill gets selectedRequester, which makes it the target of the
                // entry-focus request above.
                RailPill(
                    category = cat,
                    selected = selected,
                    expanded = expanded,
                    onClick = { onSelect(i) },
                    modifier = if (selected) Modifier.focusRequester(selectedRequester) else Modifier,
                )
            }
            // The empty-state message appears only while focused and when the filter matches
            // nothing, which can only happen with a non-blank query.
            if (hasFocus && visibleIndices.isEmpty()) item {
                Text(
                    text = "No categories match",
                    color = c.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
    }
}

/**
 * Styles one entry from two inputs: selected, which comes from the caller, and focused, which is
 * collected from the interaction source passed to selectable. The shape and layout switch between
 * a round icon pill and a full-width row with the name.
 */
@Composable
private fun RailPill(
    category: RailCategory,
    selected: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = OwnTVTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // There are three visual states. Active, meaning selected and focused, gets a transparent
    // fill, the brand gradient, a glow and white content. Focused but not selected gets a
    // translucent card fill, accent content and a border. Anything else, including selected but
    // unfocused, gets a transparent fill and secondary text colour.
    val active = selected && focused
    val bg by animateColorAsState(
        targetValue = when { active -> Color.Transparent; focused -> c.card.copy(alpha = .55f); else -> Color.Transparent },
        label = "railPillBg",
    )
    val fg by animateColorAsState(
        targetValue = when { active -> Color.White; focused -> c.accent; else -> c.textSecondary },
        label = "railPillFg",
    )
    val shape = if (expanded) RoundedCornerShape(50) else CircleShape
    // Clipping comes before the glow and fills so they follow the pill shape, and padding comes
    // after selectable so the focusable area includes it.
    val mod = modifier
        .then(if (expanded) Modifier.fillMaxWidth() else Modifier.size(Dimens.railPillSize))
        .clip(shape)
        .neonGlow(c.focusGlow, active, radius = 16.dp)
        .background(bg)
        .then(if (active) Modifier.brandGradientBackground(shape) else Modifier)
        .then(if (focused && !selected) Modifier.border(Dimens.focusBorderWidth, c.focusBorder, shape) else Modifier)
        .selectable(selected = selected, interactionSource = interaction, indication = null, onClick = onClick)
        .then(if (expanded) Modifier.padding(horizontal = 10.dp, vertical = 8.dp) else Modifier)

    Row(
        modifier = mod,
        horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(if (expanded) 36.dp else Dimens.railPillSize),
            contentAlignment = Alignment.Center,
        ) {
            // The icon takes precedence, and abbr is drawn only when icon is null.
            val icon = category.icon
            if (icon != null) {
                // Collapsed, the icon is half the pill size; expanded, it is a fixed 20 dp inside
                // a 36 dp box.
                OwnTVIcon(icon, tint = fg, modifier = Modifier.size(if (expanded) 20.dp else Dimens.railPillSize / 2), active)
            } else {
                Text(
                    text = category.abbr,
                    color = fg,
                    style = if (expanded) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The full name appears only when expanded, kept to one ellipsized line and made bold
        // while the pill is focused.
        if (expanded) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = category.fullName,
                color = fg,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

/** One rail entry: [icon] when set, else [abbr], and [fullName] once the rail expands. */
data class RailCategory(val abbr: String, val fullName: String, val icon: OwnTVIcon?)
