/*
 * Draws the series section from SeriesViewModel state: a category rail on the left, and on the
 * right either the opened series' detail or a header with count, search and sort above a folder
 * grid or a paged poster grid. State is collected with the lifecycle, and every user action goes
 * back through view-model calls such as select, setSearchQuery, toggleSort, openSeries and
 * closeSeries. A non-null selected series replaces the listing, and the back key closes it.
 */
package tv.own.owntv.features.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.movies.downloadLabel
import tv.own.owntv.features.shell.components.CategoryRail
import tv.own.owntv.features.shell.components.RailCategory
import tv.own.owntv.ui.components.CategoryFolderGrid
import tv.own.owntv.ui.components.LoadingState
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.PosterCard
import tv.own.owntv.ui.components.SearchBar
import tv.own.owntv.ui.components.SortChip
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme

/**
 * Series: category rail, search and sort over a paged poster grid (the folder grid at the root);
 * an opened series shows its seasons and episodes.
 */
@Composable
fun SeriesScreen(onFullscreen: () -> Unit, onChildFocused: () -> Unit, modifier: Modifier = Modifier) {
    // koinViewModel returns the same instance across recompositions.
    val vm = koinViewModel<SeriesViewModel>()
    val categories by vm.railItems.collectAsStateWithLifecycle()
    val selectedKey by vm.selectedKey.collectAsStateWithLifecycle()
    // indexOfFirst gives -1 when the selected key is not among the rail items; coerceAtLeast turns
    // that into 0 so that the first entry is highlighted.
    val railIndex = categories.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
    // Falls back to "All" only when the rail is empty; otherwise a missing key shows the first
    // entry's title.
    val title = categories.getOrNull(railIndex)?.title ?: "All"
    val count by vm.count.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val search by vm.searchQuery.collectAsStateWithLifecycle()
    val sortMode by vm.sortMode.collectAsStateWithLifecycle()
    val selected by vm.selectedSeries.collectAsStateWithLifecycle()
    // itemCount decides between the empty message and the poster grid below.
    val series = vm.series.collectAsLazyPagingItems()
    // Remembered outside the branches, so the folder grid and the poster grid share one scroll
    // state and it survives switching between them.
    val gridState = rememberLazyGridState()
    val colors = OwnTVTheme.colors

    // Enabled only while a series is open, so the back key closes the detail; otherwise back is
    // passed on.
    BackHandler(enabled = selected != null) { vm.closeSeries() }

    // Calls onChildFocused whenever the row's focus state changes while focus is inside the rail
    // or the content.
    Row(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        // The tapped index is mapped back to its key, and getOrNull ignores an index out of range.
        CategoryRail(
            categories = categories.map { RailCategory(it.abbr, it.title, it.icon) },
            selectedIndex = railIndex,
            onSelect = { i -> categories.getOrNull(i)?.let { vm.select(it.key) } },
        )
        Column(
            Modifier.weight(1.5f).fillMaxSize().padding(horizontal = Dimens.screenPaddingH, vertical = Dimens.screenPaddingV),
        ) {
            // Copied into a local so the smart cast to non-null holds, since the delegated
            // selected property can't be smart cast.
            val open = selected
            if (open != null) {
                SeriesDetail(vm, open, open.id in favoriteIds, onFullscreen)
                // Skips the header, search and grids, so the detail fills the column alone.
                return@Column
            }
            Text(title, color = colors.onSurface, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text("${formatCount(count)} SERIES", color = colors.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Search text goes straight to the view model, and the field shows the raw query.
                SearchBar(query = search, onQueryChange = vm::setSearchQuery, modifier = Modifier.weight(1f), placeholder = "Search $title…")
                Spacer(Modifier.width(10.dp))
                SortChip(mode = sortMode, onToggle = vm::toggleSort, playlistLabel = "Provider")
            }
            Spacer(Modifier.height(14.dp))
            // The folder grid shows only for All with an empty search; any non-blank text switches
            // to the paged list.
            if (selectedKey == LiveKey.All && search.isBlank()) {
                // Collected only inside this branch, so the screen observes folders only while the
                // folder grid is shown.
                val folders by vm.categoryFolders.collectAsStateWithLifecycle()
                // Opening a folder selects its category key, which switches the listing to that
                // category's paged series.
                if (folders.isEmpty()) Message("No categories yet.")
                else CategoryFolderGrid(folders = folders, onOpen = { vm.select(LiveKey.Folder(it.id)) }, gridState = gridState)
            } else if (series.itemCount == 0) {
                // Quotes the trimmed query, so "  lost " shows as “lost”.
                Message(if (search.isNotBlank()) "No series found for “${search.trim()}”" else "No series in this collection yet.")
            } else {
                // Adaptive columns fit as many columns of at least 130 dp as the width allows.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 130.dp),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // series[index] triggers page loads as cells are reached, and returns null for
                    // placeholders, which draw nothing.
                    items(count = series.itemCount) { index ->
                        series[index]?.let { s ->
                            PosterCard(
                                imageUrl = s.posterUrl,
                                title = s.name,
                                rating = s.rating,
                                isFavorite = s.id in favoriteIds,
                                progressFraction = null,
                                onFocus = {},
                                onClick = { vm.openSeries(s) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centered full-size text used for empty and failure states.
 */
@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = OwnTVTheme.colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The opened series: its seasons, and the chosen season's episodes with play, favorite and download. */
@Composable
private fun SeriesDetail(vm: SeriesViewModel, series: SeriesEntity, isFavorite: Boolean, onFullscreen: () -> Unit) {
    val colors = OwnTVTheme.colors
    val episodes by vm.episodes.collectAsStateWithLifecycle()
    val fetch by vm.episodesFetch.collectAsStateWithLifecycle()
    val seasonChoice by vm.selectedSeason.collectAsStateWithLifecycle()
    val progress by vm.progressByEpisode.collectAsStateWithLifecycle()
    val downloads by vm.downloadStates.collectAsStateWithLifecycle()
    val episodeFavorites by vm.episodeFavoriteIds.collectAsStateWithLifecycle()
    // Builds the season list from the episodes' season values, in first-seen order and without
    // duplicates.
    val seasons = episodes.map { it.season }.distinct()
    // A season chosen through selectSeason wins; otherwise the first listed season is shown.
    val season = seasonChoice ?: seasons.firstOrNull()

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OwnTVButton(label = "Back", onClick = vm::closeSeries, style = OwnTVButtonStyle.SECONDARY, icon = OwnTVIcon.BACK)
        OwnTVButton(
            label = if (isFavorite) "Favorited" else "Favorite",
            onClick = { vm.toggleFavorite(series) },
            style = OwnTVButtonStyle.SECONDARY,
            icon = OwnTVIcon.STAR,
        )
    }
    Spacer(Modifier.height(12.dp))
    Text(series.name, color = colors.onSurface, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
    // Joins the year and a positive rating such as "★ 8.3" with a bullet; a null or zero rating
    // and a missing year are left out.
    Text(
        listOfNotNull(series.year, series.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }).joinToString("  •  "),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Blank plots are hidden, and long ones are cut to two lines with an ellipsis.
    if (!series.plot.isNullOrBlank()) {
        Text(series.plot, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.height(12.dp))
    // With no episodes, the fetch state picks a loading, failure or empty message, and the return
    // skips the season and episode lists.
    if (episodes.isEmpty()) {
        when (fetch) {
            SeriesViewModel.EpisodesFetch.LOADING -> LoadingState("Loading episodes…")
            SeriesViewModel.EpisodesFetch.FAILED -> Message("Couldn't load the episodes. Check your connection and open the series again.")
            SeriesViewModel.EpisodesFetch.DONE -> Message("This series has no episodes.")
        }
        return
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only the season being shown uses the primary style.
        items(seasons) { n ->
            OwnTVButton(
                label = "Season $n",
                onClick = { vm.selectSeason(n) },
                style = if (n == season) OwnTVButtonStyle.PRIMARY else OwnTVButtonStyle.SECONDARY,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by episode id so each row keeps its identity when the filtered list
        // changes.
        items(episodes.filter { it.season == season }, key = { it.id }) { e ->
            val download = downloads[e.id]
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${e.episodeNumber}. ${e.title}", color = colors.onSurface, style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Draws a bar as wide as the watched fraction, so 0.4 fills 40% of the width;
                    // episodes without a fraction get no bar.
                    progress[e.id]?.let { f ->
                        Box(Modifier.padding(top = 4.dp).fillMaxWidth(f).height(3.dp).background(colors.primary))
                    }
                }
                // Starts playback first, then asks the host to go fullscreen.
                OwnTVButton(label = "Play", onClick = { vm.play(e); onFullscreen() }, icon = OwnTVIcon.PLAY)
                OwnTVButton(
                    label = if (e.id in episodeFavorites) "Favorited" else "Favorite",
                    onClick = { vm.toggleFavorite(e) },
                    style = OwnTVButtonStyle.SECONDARY,
                    icon = OwnTVIcon.STAR,
                )
                // Enabled only when there is no download yet or the last one failed, so a running
                // or finished download can't be started again from here.
                OwnTVButton(
                    label = downloadLabel(download),
                    onClick = { vm.download(e) },
                    style = OwnTVButtonStyle.SECONDARY,
                    icon = OwnTVIcon.DOWNLOADS,
                    enabled = download == null || download.status == DownloadStatus.FAILED,
                )
            }
        }
    }
}
