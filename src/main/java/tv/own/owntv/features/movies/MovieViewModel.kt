/*
 * Holds the movies section's UI state. The active profile id from settings becomes a Ctx of
 * profile and source ids, and every other flow is derived from that Ctx through step functions
 * declared as extensions in this package, either alone or combined with the selected rail key,
 * search text, sort mode or focused movie. Most results are held as eagerly started StateFlows in
 * viewModelScope, and the paged list is cached there. User actions write the selection, search and
 * focus MutableStateFlows or launch DAO, download and player calls, reading the current profile
 * from ctx.value.
 */
@file:Suppress("UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package tv.own.owntv.features.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.auth.FavoriteSync
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.SortMode
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.OwnTVIcon

/** Movies section: its flows are the steps beside this file. */
class MovieViewModel(
    private val settings: SettingsRepository,
    internal val sourceDao: SourceDao,
    internal val categoryDao: CategoryDao,
    internal val movieDao: MovieDao,
    internal val favoriteDao: FavoriteDao,
    internal val progressDao: ProgressDao,
    internal val customize: CustomizationStore,
    internal val folderStore: FavoriteFolderStore,
    internal val downloadManager: DownloadManager,
    private val favoriteSync: FavoriteSync,
    private val player: OwnTVPlayer,
) : ViewModel() {
    /**
     * Several steps treat a negative profileId as no profile and emit an empty or default value
     * without querying.
     */
    data class Ctx(val profileId: Long, val sourceIds: List<Long>)
    /**
     * Bundles the paged list's four inputs so that one combined value can be destructured by
     * moviesFlatMapLatest.
     */
    data class Args(val key: LiveKey, val ctx: Ctx, val query: String, val sort: SortMode)

    companion object {
        /**
         * These fixed entries always head the rail, and they make up the whole rail until a rail
         * value arrives or while no profile is active.
         */
        val defaultRail = listOf(
            LiveRailItem(LiveKey.All, "ALL", "All", OwnTVIcon.MOVIES),
            LiveRailItem(LiveKey.Favorites, "FAV", "Favorites", OwnTVIcon.STAR),
            LiveRailItem(LiveKey.History, "HIS", "History", OwnTVIcon.HISTORY),
        )
    }

    /**
     * Starts sharing at once in viewModelScope, so value (such as ctx.value in toggleFavorite) is
     * current even when no UI collects; initial stands until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    /**
     * transformLatest cancels the body's collection for the previous Ctx when a new one arrives;
     * the Any? collector and unchecked cast let each step function be written against Any? while
     * the caller picks T.
     */
    private fun <T> Flow<Ctx>.step(body: suspend (kotlinx.coroutines.flow.FlowCollector<Any?>, Ctx) -> Unit): Flow<T> =
        transformLatest<Ctx, Any?> { body(this, it) } as Flow<T>

    // Declared in the order the steps run: later steps read earlier ones.
    val ctx: StateFlow<Ctx> = (settings.activeProfileId.transformLatest<Long, Any?> { ctxFlatMapLatest(this, it) } as Flow<Ctx>)
        .state(Ctx(-1L, emptyList()))
    /**
     * Left as a plain Flow, it is collected anew by each rail step that combines it, once per Ctx.
     */
    internal val movieFolderRail: Flow<List<LiveRailItem>> = ctx.step { c, v -> folderRailFlatMapLatest(c, v) }
    val railItems: StateFlow<List<LiveRailItem>> = ctx.step<List<LiveRailItem>> { c, v -> railItemsFlatMapLatest(c, v) }.state(defaultRail)
    val categoryFolders: StateFlow<List<VisibleCategory>> =
        ctx.step<List<VisibleCategory>> { c, v -> categoryFoldersFlatMapLatest(c, v) }.state(emptyList())

    /**
     * Starts on All; select writes it, and both movies and count combine it with ctx.
     */
    private val _selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val selectedKey: StateFlow<LiveKey> = _selectedKey
    /**
     * Holds the text as typed; searchQuery exposes it untrimmed, while movies trims it through
     * MovieViewModelSearchMap.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    /**
     * Reads ALPHA until settings emits, so a toggleSort before then switches to PLAYLIST.
     */
    val sortMode: StateFlow<SortMode> = settings.sortMovies.state(SortMode.ALPHA)
    val resumeMode: StateFlow<SettingsRepository.ResumeMode> = settings.resumeMode.state(SettingsRepository.ResumeMode.ASK)

    /**
     * Any change to key, ctx, trimmed query or sort builds a new Pager, and transformLatest drops
     * the old one; cachedIn keeps loaded pages in viewModelScope for screens that collect again.
     */
    val movies: Flow<PagingData<MovieEntity>> =
        (combine(_selectedKey, ctx, MovieViewModelSearchMap(_searchQuery), sortMode, ::makeMovieArgs)
            .transformLatest<Args, Any?> { moviesFlatMapLatest(this, it) } as Flow<PagingData<MovieEntity>>)
            .cachedIn(viewModelScope)
    /**
     * Follows the rail key and profile but not the search text.
     */
    val count: StateFlow<Int> = (combine(_selectedKey, ctx, ::keyWithCtx)
        .transformLatest<Pair<LiveKey, Ctx>, Any?> { countFlatMapLatest(this, it) } as Flow<Int>).state(0)
    /**
     * Holds movie favorite ids as a set for the membership check in toggleFavorite.
     */
    val favoriteIds: StateFlow<Set<Long>> = MovieViewModelIdSetMap(ctx.step<List<Long>> { c, v -> favoriteIdsFlatMapLatest(c, v) })
        .state(emptySet())

    private val _selectedMovie = MutableStateFlow<MovieEntity?>(null)
    val selectedMovie: StateFlow<MovieEntity?> = _selectedMovie
    /**
     * Stays null until a movie is focused; each new focus switches to that movie's progress row.
     */
    val selectedProgress: StateFlow<PlaybackProgressEntity?> = (combine(_selectedMovie, ctx, ::selectedProgressArgs)
        .transformLatest<Pair<MovieEntity?, Ctx>, Any?> { selectedProgressFlatMapLatest(this, it) } as Flow<PlaybackProgressEntity?>)
        .state(null)
    /**
     * Only partly watched movies appear here, each mapped to a fraction between 0.01 and 0.95.
     */
    val progressByMovie: StateFlow<Map<Long, Float>> =
        MovieViewModelProgressFractionMap(ctx.step { c, v -> progressFlatMapLatest(c, v) }).state(emptyMap())
    /**
     * Keyed by movie id; download hands the current entry for a movie to downloadManager.
     */
    val downloadStates: StateFlow<Map<Long, DownloadEntity>> =
        MovieViewModelDownloadMap(ctx.step { c, v -> downloadsFlatMapLatest(c, v) }).state(emptyMap())

    fun select(key: LiveKey) { _selectedKey.value = key }
    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun onMovieFocused(movie: MovieEntity) { _selectedMovie.value = movie }

    /**
     * PLAYLIST becomes ALPHA and any other mode becomes PLAYLIST. Only settings is written, and
     * sortMode changes when that settings flow emits.
     */
    fun toggleSort() {
        viewModelScope.launch { settings.setSortMovies(if (sortMode.value == SortMode.PLAYLIST) SortMode.ALPHA else SortMode.PLAYLIST) }
    }

    /**
     * Without a profile nothing is stored.
     */
    fun toggleFavorite(movie: MovieEntity) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        // Add or remove is decided from the set as it is at the tap, before the coroutine runs;
        // for example, if id 7 is absent, it is added.
        val add = movie.id !in favoriteIds.value
        viewModelScope.launch {
            if (add) favoriteDao.add(FavoriteEntity(pid, MediaType.MOVIE, movie.id)) else favoriteDao.remove(pid, MediaType.MOVIE, movie.id)
            // A failing remote push is caught, so the local change stays and nothing is reported.
            runCatching { favoriteSync.push("movie", movie.remoteId, add) }
        }
    }

    fun download(movie: MovieEntity) {
        val pid = ctx.value.profileId
        // Passes the movie's current download entry, or null if there is none; does nothing
        // without a profile.
        if (pid >= 0) downloadManager.download(pid, MediaType.MOVIE, movie.id, movie.name, movie.streamUrl, downloadStates.value[movie.id])
    }

    /** Plays [movie] from [positionMs]; the player reports the position back into ProgressDao. */
    fun play(movie: MovieEntity, positionMs: Long) {
        // The profile is captured now, so progress keeps going to it even if the active profile
        // changes during playback.
        val pid = ctx.value.profileId
        // Replaces any earlier callback; the currentUrl check drops reports once the player has
        // moved to another stream.
        player.onVodProgress = { pos, dur ->
            // Watched to the end (95 %+): the next play starts over.
            val at = if (pos * 100 >= dur * 95) 0L else pos
            if (pid >= 0 && player.currentUrl == movie.streamUrl) viewModelScope.launch {
                // Multiplying instead of dividing keeps the test in whole numbers: at 5700 of 6000
                // ms, 570000 ≥ 570000, so 0 is stored, while at 5000 the position 5000 is stored.
                progressDao.save(PlaybackProgressEntity(0L, pid, MediaType.MOVIE, movie.id, at, dur))
            }
        }
        player.loadUrl(movie.streamUrl, MediaMeta(movie.name, null, movie.year, movie.posterUrl), startPositionMs = positionMs)
    }

    /**
     * Returns 0 when no row exists for this profile and movie.
     */
    suspend fun savedPositionMs(movie: MovieEntity): Long =
        progressDao.get(ctx.value.profileId, MediaType.MOVIE, movie.id)?.positionMs ?: 0L

    /**
     * A blank search becomes null, and sort is reduced to a flag that is true only for ALPHA.
     */
    fun moviesPagingSource(key: LiveKey, ctx: Ctx, query: String, sort: SortMode): PagingSource<Int, MovieEntity> {
        val q = query.ifBlank { null }
        val alpha = sort == SortMode.ALPHA
        // All and Folder query by source ids, with All passing no category; Favorites and History
        // query by profile; a favorites folder queries by its listed ids.
        return when (key) {
            LiveKey.All -> movieDao.paging(ctx.sourceIds, null, q, alpha)
            is LiveKey.Folder -> movieDao.paging(ctx.sourceIds, key.id, q, alpha)
            LiveKey.Favorites -> movieDao.pagingFavorites(ctx.profileId, q, alpha)
            LiveKey.History -> movieDao.pagingHistory(ctx.profileId, q, alpha)
            is LiveKey.FavFolder -> movieDao.pagingByIds(key.channelIds, q, alpha)
        }
    }

    /**
     * Mirrors moviesPagingSource key by key but takes no search text, so the count is the
     * collection's size and not the number of search matches.
     */
    fun countFlow(key: LiveKey, ctx: Ctx): Flow<Int> = when (key) {
        LiveKey.All -> movieDao.count(ctx.sourceIds, null)
        is LiveKey.Folder -> movieDao.count(ctx.sourceIds, key.id)
        LiveKey.Favorites -> movieDao.countFavoriteMovies(ctx.profileId)
        LiveKey.History -> movieDao.countHistory(ctx.profileId)
        is LiveKey.FavFolder -> movieDao.countByIds(key.channelIds)
    }
}
