/*
 * Builds the home dashboard of a TV interface: a branded header, a row of four equal-width
 * category cards, and a horizontal strip of recently watched titles. DashboardScreen obtains
 * DashboardViewModel through Koin and collects its counts and recentlyWatched flows, so the screen
 * recomposes whenever either one emits. Clicks are not handled here. Each card and the View All
 * button turns its click into a MainSection value and passes it to onOpenSection, which leaves
 * navigation to the caller. HomeHeader and CategoryCard are private, stateless building blocks
 * that read the theme colors themselves.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.features.shell.MainSection
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.ZeeBrushes
import tv.own.owntv.ui.theme.zeeCardShape
import tv.own.owntv.ui.theme.zeePillShape
import tv.own.owntv.ui.theme.zeePink
import tv.own.owntv.ui.theme.zeePurple
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * The two callbacks are the screen's only outputs. onOpenSection receives the section chosen by a
 * click, and onChildFocused reports that focus has entered the dashboard.
 */
@Composable
fun DashboardScreen(
    onOpenSection: (MainSection) -> Unit,
    onChildFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // koinViewModel scopes the instance to the current ViewModelStoreOwner, so recompositions
    // reuse one view model instead of creating a new one each time.
    val vm: DashboardViewModel = koinViewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // updates arrive while the screen is in the background. The delegated property reads the
    // latest value on every recomposition.
    val counts by vm.counts.collectAsStateWithLifecycle()
    val recent by vm.recentlyWatched.collectAsStateWithLifecycle()
    val colors = OwnTVTheme.colors

    // The order of the modifiers matters. onFocusChanged sits outside focusGroup, so hasFocus
    // turns true when any descendant card or button gains focus. This lets onChildFocused report
    // focus coming into the dashboard. verticalScroll comes before padding, so the screen padding
    // scrolls with the content instead of staying fixed around it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .onFocusChanged { if (it.hasFocus) onChildFocused() }
            .focusGroup()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Dimens.screenPaddingH, vertical = Dimens.screenPaddingV),
    ) {
        HomeHeader()
        Spacer(Modifier.height(24.dp))
        // ── Category cards row ────────────────────────────────────────
        // Four large cards, each with its own gradient art tile, accent
        // label, title, and item-count pill.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // All four cards use weight(1f), so they split the row width evenly after the three
            // 20dp gaps are removed. For example, a 1000dp row leaves 940dp, which gives each card
            // 235dp. Each card shows its own field from counts.
            CategoryCard(
                label = "LIVE TV",
                labelColor = Color(0xFF007AFF),
                labelText = Color.White,
                icon = OwnTVIcon.LIVE_TV,
                title = "Browse Live",
                count = counts.live,
                onClick = { onOpenSection(MainSection.LIVE_TV) },
                modifier = Modifier.weight(1f),
            )
            CategoryCard(
                label = "MOVIES",
                labelColor = colors.primaryContainer,
                labelText = colors.onPrimaryContainer,
                icon = OwnTVIcon.MOVIES,
                title = "Cinema Hits",
                count = counts.movies,
                onClick = { onOpenSection(MainSection.MOVIES) },
                modifier = Modifier.weight(1f),
            )
            CategoryCard(
                label = "SERIES",
                labelColor = colors.secondaryContainer,
                labelText = colors.onSecondaryContainer,
                icon = OwnTVIcon.SERIES,
                title = "Top Shows",
                count = counts.series,
                onClick = { onOpenSection(MainSection.SERIES) },
                modifier = Modifier.weight(1f),
            )
            CategoryCard(
                label = "FAVORITES",
                labelColor = Color(0xFFE7B400),
                labelText = Color.Black,
                icon = OwnTVIcon.FAVORITE,
                title = "My Picks",
                count = counts.favorites,
                onClick = { onOpenSection(MainSection.MOVIES) },
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(40.dp))

        // ── Recently Added ────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // The heading and subtitle are grouped in one Column, so the SpaceBetween row treats
            // them as a single block on the left and the View All button on the right.
            // Alignment.Bottom lines the button up with the subtitle's baseline area.
            Column {
                Text(
                    "Recently Added",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = colors.onSurface,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Continue where you left off or explore new releases.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
            // The outline is drawn on the Text with the same zeePillShape that is passed to the
            // surface, so the border follows the surface's corners. The border comes before the
            // padding, so it encloses the 20dp by 8dp inner spacing as well as the label. The
            // label's color switches to primary when the Boolean given to the content lambda is
            // true.
            FocusableSurface(
                onClick = { onOpenSection(MainSection.MOVIES) },
                shape = zeePillShape,
                scale = 1.05f,
                contentAlignment = Alignment.Center,
            ) { f ->
                Text(
                    "View All",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (f) colors.primary else colors.onSurfaceVariant,
                    modifier = Modifier
                        .border(1.dp, colors.outlineVariant.copy(alpha = 0.4f), zeePillShape)
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // When the list is empty, a fixed 180dp placeholder card takes the place of the LazyRow.
        // The section keeps roughly the same height, so the layout below does not jump when the
        // first item arrives.
        if (recent.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(zeeCardShape)
                    .background(colors.surfaceContainerLow),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Nothing watched yet — pick a title and it'll show up here.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        } else {
            // This horizontal LazyRow is nested inside the vertically scrolling Column. Scrolling
            // on different axes does not conflict, so the row keeps its own horizontal scrolling.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keying by id keeps an item's remembered state and focus tied to the same movie
                // when the list reorders or grows. LazyRow requires these keys to be unique, so
                // duplicate ids in recentlyWatched would throw.
                items(recent, key = { it.id }) { movie ->
                    RecentlyAddedItem(movie = movie, onOpenSection = onOpenSection)
                }
            }
        }
        // This trailing spacer leaves a small gap below the last row at the bottom of the scrolled
        // content.
        Spacer(Modifier.height(8.dp))
    }
}

// ─── Header ───────────────────────────────────────────────────────

@Composable
private fun HomeHeader() {
    // HomeHeader takes no parameters and shows only fixed text, so it does not depend on the view
    // model.
    val colors = OwnTVTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The wordmark is drawn through a SpanStyle brush instead of a solid color. This paints
        // the pink-to-purple brandGradient across the glyphs themselves.
        Text(
            buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        brush = ZeeBrushes.brandGradient(zeePink, zeePurple),
                    ),
                ) { append("ZEESTREAM") }
            },
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
        // The weighted spacer takes all the remaining width, which pushes the greeting to the far
        // right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(
            "WELCOME BACK",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = colors.onSurfaceVariant,
        )
    }
}

// ─── Reusable category card ───────────────────────────────────────

@Composable
private fun CategoryCard(
    label: String,
    labelColor: Color,
    labelText: Color,
    icon: OwnTVIcon,
    title: String,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // CategoryCard sets its height to 360dp but takes its width entirely from the caller's
    // modifier, which is the weight(1f) set in DashboardScreen. The children of the inner Box are
    // drawn in order, so the gradient art tile is at the back, the label chip floats over its
    // top-left corner, and the title row sits on top along the bottom.
    val colors = OwnTVTheme.colors
    FocusableSurface(
        onClick = onClick,
        modifier = modifier.height(360.dp),
        shape = zeeCardShape,
        containerColor = colors.surfaceContainer,
        focusedContainerColor = colors.surfaceContainerLow,
        pressedContainerColor = colors.surfaceContainerLow,
        scale = 1.03f,
        contentAlignment = Alignment.TopStart,
    ) { f ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Art tile (gradient + big icon)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .clip(zeeCardShape)
                    .background(ZeeBrushes.diagonalGradient()),
                contentAlignment = Alignment.Center,
            ) {
                OwnTVIcon(
                    icon,
                    tint = Color.White.copy(alpha = 0.9f),
                    modifier = Modifier.size(72.dp),
                    filled = true,
                )
            }
            // Floating label chip top-left
            Box(
                modifier = Modifier
                    .padding(start = 22.dp, top = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(labelColor)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                // The enclosing chip is offset 22dp from the start and 8dp from the top before it
                // is clipped. The art tile is inset 16dp, so the chip starts 6dp inside the tile's
                // left edge and 8dp above its top edge, which makes it straddle that edge. The
                // second padding falls inside the colored background.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The small 14dp icon reuses the card's icon and is tinted with labelText, so
                    // it matches the chip's text color against labelColor.
                    OwnTVIcon(icon, tint = labelText, modifier = Modifier.size(14.dp), filled = true)
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = labelText,
                    )
                }
            }
            // Title + count row
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title switches to the primary color when the content lambda's Boolean is
                // true. The count pill keeps onSurface in both states.
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (f) colors.primary else colors.onSurface,
                )
                // The count pill is clipped to zeePillShape before its background is drawn, so the
                // highest container color fills only the rounded shape. The padding after it sets
                // the inner spacing around the number.
                Box(
                    modifier = Modifier
                        .clip(zeePillShape)
                        .background(colors.surfaceContainerHighest)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // The raw Int from counts is passed through formatCount rather than shown
                    // directly, so this card does no number formatting itself.
                    Text(
                        formatCount(count),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = colors.onSurface,
                    )
                }
            }
        }
    }
}
