/*
 * Renders the movies browser: a category rail on the left, and a content column with a billboard
 * for the selected movie, a search and sort row, and either a folder grid or a paged poster grid.
 * State flows one way. MovieViewModel flows are collected here and passed down, and user actions
 * such as rail selection, search text, sort, poster focus, favorite, download and play go back as
 * calls on that view model. Play requests run startPlayback in a coroutine, which receives
 * resumePrompt; while that state is non-null, the ResumeDialog at the end is shown. Two focus
 * requesters are shared by the grids, the restore effect and the content column's onEnter handler,
 * so focus can return to the selected poster.
 */
package tv.own.owntv.features.movies

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.compose.viewmodel.koinViewModel

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.shell.components.CategoryRail
import tv.own.owntv.features.shell.components.RailCategory
import tv.own.owntv.ui.components.CategoryFolderGrid
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.PosterCard
import tv.own.owntv.ui.components.ResumeDialog
import tv.own.owntv.ui.components.SearchBar
import tv.own.owntv.ui.components.SortChip
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.ZeeBrushes
import tv.own.owntv.ui.theme.brandGradientBackground
import tv.own.owntv.ui.theme.zeeCardShape
import tv.own.owntv.ui.theme.zeePillShape

/**
 * Movies: category rail, a billboard for the selected title, and a paged poster grid
 * (or the folder grid at the root).
 */
@Composable
fun MoviesScreen(
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    /**
     * When true, once paging has items, scrolls the grid to the selected movie and focuses
     * its poster. [onRestored] is called afterwards, also when the selected movie is not in
     * the current list.
     */
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val vm = koinViewModel<MovieViewModel>()
    val categories by vm.railItems.collectAsStateWithLifecycle()
    val selectedKey by vm.selectedKey.collectAsStateWithLifecycle()
    // indexOfFirst gives -1 when selectedKey is not among the rail items, for example before
    // categories load. coerceAtLeast(0) turns that into the first entry, so the rail highlights
    // index 0, and selectedCategory becomes categories[0], or null when the list is empty.
    val railIndex = categories.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
    val selectedCategory = categories.getOrNull(railIndex)
    val count by vm.count.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val search by vm.searchQuery.collectAsStateWithLifecycle()
    val sortMode by vm.sortMode.collectAsStateWithLifecycle()

    val selectedMovie by vm.selectedMovie.collectAsStateWithLifecycle()
    val resumePosition by vm.selectedProgress.collectAsStateWithLifecycle()
    val downloadsByMovie by vm.downloadStates.collectAsStateWithLifecycle()
    // This is the download row for the selected movie only. It is null when nothing is selected or
    // the map has no entry for its id, and the billboard then offers "Download".
    val download = selectedMovie?.let { downloadsByMovie[it.id] }
    val movies = vm.movies.collectAsLazyPagingItems()
    val resumeMode by vm.resumeMode.collectAsStateWithLifecycle()
    val resumePositions by vm.progressByMovie.collectAsStateWithLifecycle()
    // This scope follows the composition, so playback coroutines launched from it are cancelled
    // when this screen leaves composition.
    val resumePromptScope = rememberCoroutineScope()
    // Holds the movie and saved position to ask about. Every dialog button sets it back to null,
    // which removes the dialog.
    val resumePrompt = remember { mutableStateOf<Pair<MovieEntity, Long>?>(null) }
    // Reads selectedMovie when clicked and does nothing without a selection. The trailing Unit
    // makes the lambda's type () -> Unit instead of returning the Job? from let, matching
    // MovieBillboard's onPlay parameter.
    val onPlay = {
        selectedMovie?.let { movie ->
            resumePromptScope.launch {
                startPlayback(vm, movie, onFullscreen, resumeMode, resumePrompt)
            }
        }
        Unit
    }
    val gridState = rememberLazyGridState()
    /** Focuses the currently selected poster on restore. */
    val selectedRequester = remember { FocusRequester() }
    /**
     * Attached to the first grid cell (poster or folder); used as the fallback when focus
     * enters the content area and the selected poster cannot take it.
     */
    val firstItemFocus = remember { FocusRequester() }

    // Keyed on both values, so a restore requested before the first page arrives waits until
    // itemCount becomes non-zero. Any key change cancels a running pass, including its pending
    // delay.
    LaunchedEffect(restoreFocus, movies.itemCount) {
        if (!restoreFocus || movies.itemCount == 0) return@LaunchedEffect
        // Only restore when the selected movie actually lives in the current collection.
        val target = selectedMovie
        // Searches only the loaded snapshot by id; idx is -1 when nothing is selected or the movie
        // is not loaded.
        val idx = target?.let { sm -> movies.itemSnapshotList.items.indexOfFirst { it.id == sm.id } } ?: -1
        if (idx < 0) {
            // Not in the loaded list: just clear the trigger.
            onRestored()
            return@LaunchedEffect
        }
        // Paged grid: scroll so the target is composed, give one composition pass, then focus.
        runCatching { gridState.scrollToItem(idx) }
        delay(60)
        runCatching { selectedRequester.requestFocus() }
        onRestored()
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
    ) {
        CategoryRail(
            categories = categories.map { RailCategory(it.abbr, it.title, it.icon) },
            selectedIndex = railIndex,
            onSelect = { i -> categories.getOrNull(i)?.let { vm.select(it.key) } },
        )

        Column(
            modifier = Modifier
                .weight(1.5f)
                .fillMaxSize()
                /**
                 * When focus enters the content area from outside, send it to the selected
                 * poster, or to the first cell if that fails.
                 */
                .focusProperties {
                    // selectedRequester fails on the root folder grid or when the selected poster
                    // is not composed. firstItemFocus then takes focus, on the folder grid or the
                    // first poster, and a second failure is swallowed.
                    onEnter = {
                        runCatching { selectedRequester.requestFocus() }
                            .onFailure { runCatching { firstItemFocus.requestFocus() } }
                    }
                }
                .focusGroup()
                .padding(
                    horizontal = Dimens.screenPaddingH,
                    vertical = Dimens.screenPaddingV,
                ),
        ) {
            MovieBillboard(
                movie = selectedMovie,
                sectionTitle = selectedCategory?.title ?: "All",
                count = count,
                isFavorite = selectedMovie?.id in favoriteIds,
                resumePositionMs = if (resumeMode == SettingsRepository.ResumeMode.NEVER) 0L else resumePosition?.positionMs ?: 0L,
                download = download,
                onPlay = onPlay,
                onToggleFavorite = { selectedMovie?.let { vm.toggleFavorite(it) } },
                onDownload = { selectedMovie?.let { vm.download(it) } },
            )

            Spacer(Modifier.height(14.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                SearchBar(
                    query = search,
                    onQueryChange = vm::setSearchQuery,
                    modifier = Modifier.weight(1f),
                    placeholder = "Search ${selectedCategory?.title ?: "movies"}…",
                )
                Spacer(Modifier.width(10.dp))
                SortChip(mode = sortMode, onToggle = vm::toggleSort, playlistLabel = "Provider")
            }

            Spacer(Modifier.height(14.dp))

            // "All" without a search shows the folder grid; a named category or a search
            // shows the poster grid.
            val isRoot = selectedKey == LiveKey.All && search.isBlank()
            if (isRoot) {
                // Collected inside this branch, so the folder flow is only observed while the root
                // view is on screen.
                val folders by vm.categoryFolders.collectAsStateWithLifecycle()
                if (folders.isEmpty()) {
                    // Blank state when there are no folders.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No categories yet.", color = OwnTVTheme.colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge)
                    }
                } else {
                    CategoryFolderGrid(
                        folders = folders,
                        onOpen = { vm.select(LiveKey.Folder(it.id)) },
                        gridState = gridState,
                        modifier = Modifier.focusRequester(firstItemFocus),
                    )
                }
            } else if (movies.itemCount == 0) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (search.isNotBlank()) {
                            "No movies found for “${search.trim()}”"
                        } else {
                            "No movies in this collection yet."
                        },
                        color = OwnTVTheme.colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 130.dp),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(count = movies.itemCount) { index ->
                        val movie = movies[index]
                        if (movie != null) {
                            PosterCard(
                                imageUrl = movie.posterUrl,
                                title = movie.name,
                                rating = movie.rating,
                                isFavorite = movie.id in favoriteIds,
                                progressFraction = resumePositions[movie.id],
                                onFocus = { vm.onMovieFocused(movie) },
                                onClick = {
                                    resumePromptScope.launch {
                                        startPlayback(vm, movie, onFullscreen, resumeMode, resumePrompt)
                                    }
                                },
                                modifier = when {
                                    // The selected poster owns the restore requester.
                                    selectedMovie != null && movie.id == selectedMovie!!.id ->
                                        Modifier.focusRequester(selectedRequester)
                                    // Fallback target for the content area's onEnter.
                                    index == 0 -> Modifier.focusRequester(firstItemFocus)
                                    else -> Modifier
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog comes after the Row and is only composed while a prompt is pending. Each button
    // clears the prompt first. Resume plays from savedMs, "Start over" plays from 0, and
    // dismissing plays nothing.
    resumePrompt.value?.let { (movie, savedMs) ->
        ResumeDialog(
            resumePositionMs = savedMs,
            onResume = { resumePrompt.value = null; vm.play(movie, savedMs); onFullscreen() },
            onStartOver = { resumePrompt.value = null; vm.play(movie, 0L); onFullscreen() },
            onDismiss = { resumePrompt.value = null },
        )
    }
}

/**
 * Fixed 264dp header with two modes. With no movie, it shows the section title and item count.
 * With a movie, it shows the name, rating pill, meta line, plot and three action buttons over a
 * faded backdrop. It keeps no state; every action is a callback.
 */
@Composable
private fun MovieBillboard(
    movie: MovieEntity?,
    sectionTitle: String,
    count: Int,
    isFavorite: Boolean,
    resumePositionMs: Long,
    download: DownloadEntity?,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDownload: () -> Unit,
) {
    val colors = OwnTVTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(264.dp)
            .clip(zeeCardShape)
            .background(colors.panel),
        contentAlignment = Alignment.TopStart,
    ) {
        // backdropUrl wins whenever it is non-null. A blank backdropUrl is not replaced by the
        // poster, so the check below then draws no image at all.
        val backdrop = movie?.backdropUrl ?: movie?.posterUrl
        // Without an image, the scrims are skipped too and the panel color shows alone.
        if (!backdrop.isNullOrBlank()) {
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // left-dark fade (text column) + bottom scrim
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                colors.background,
                                colors.background.copy(alpha = 0.55f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            // Box children draw in declaration order: image, then horizontal fade, then this
            // bottom scrim, all beneath the text column that follows.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(ZeeBrushes.bottomScrim()),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .align(Alignment.CenterStart)
                .padding(Dimens.gapLarge),
        ) {
            if (movie == null) {
                Text(sectionTitle, color = colors.onSurface, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "${formatCount(count)} MOVIES · FOCUS A TITLE TO PREVIEW",
                    color = colors.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Text(
                    movie.name,
                    color = colors.onSurface,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A rating of 0 or below counts as absent, so no pill and no spacer are drawn.
                    val rating = movie.rating?.takeIf { it > 0 }
                    if (rating != null) {
                        Text(
                            text = "★ %.1f".format(rating),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .brandGradientBackground(zeePillShape)
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        metaLine(movie),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The spacer sits inside this check, so a missing or blank plot leaves no extra
                // gap.
                if (!movie.plot.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        movie.plot,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVButton(
                        label = if (resumePositionMs > 0) "Resume" else "Play",
                        onClick = onPlay,
                        icon = OwnTVIcon.PLAY,
                    )
                    OwnTVButton(
                        label = if (isFavorite) "Favorited" else "Favorite",
                        onClick = onToggleFavorite,
                        style = OwnTVButtonStyle.SECONDARY,
                        icon = OwnTVIcon.STAR,
                    )
                    OwnTVButton(
                        label = downloadLabel(download),
                        onClick = onDownload,
                        style = OwnTVButtonStyle.SECONDARY,
                        icon = OwnTVIcon.DOWNLOADS,
                        enabled = download == null || download.status == DownloadStatus.FAILED,
                    )
                }
            }
        }
    }
}

/**
 * Maps a download row to the download button's label. The when covers null and every status, so as
 * an expression it must stay exhaustive if DownloadStatus gains a value.
 */
internal fun downloadLabel(d: DownloadEntity?): String = when (d?.status) {
    null -> "Download"
    DownloadStatus.QUEUED -> "Queued…"
    DownloadStatus.RUNNING, DownloadStatus.PAUSED -> {
        // Multiplies before dividing so integer math keeps precision: 350 of 1000 bytes gives
        // 35000 / 1000 = 35, shown as "Downloading 35%". An unknown total of 0 shows 0%, and
        // PAUSED shows the same text as RUNNING.
        val pct = if (d.totalBytes > 0) (d.downloadedBytes * 100 / d.totalBytes).toInt() else 0
        "Downloading $pct%"
    }
    DownloadStatus.COMPLETED -> "Downloaded"
    DownloadStatus.FAILED -> "Retry download"
}

/**
 * Builds "year  •  duration", adding the separator only when a year was written first. Duration
 * drops leftover seconds: 5459 becomes 1h with 1859 seconds left, giving "1h 30m". 2700 gives
 * "45m" and 3600 gives "1h 0m". The result is empty when there is no year and the duration is
 * missing or not positive.
 */
private fun metaLine(movie: MovieEntity): String = buildString {
    movie.year?.let { append(it) }
    movie.durationSecs?.takeIf { it > 0 }?.let {
        if (isNotEmpty()) append("  •  ")
        val h = it / 3600
        val m = (it % 3600) / 60
        if (h > 0) append("${h}h ")
        append("${m}m")
    }
}
