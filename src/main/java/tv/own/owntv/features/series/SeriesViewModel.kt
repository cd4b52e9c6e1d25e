@file:Suppress("UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package tv.own.owntv.features.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.auth.FavoriteSync
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.movies.CategoryOption
import tv.own.owntv.features.movies.MovieViewModelProgressFractionMap
import tv.own.owntv.features.movies.VisibleCategory
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.SortMode
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaylistItem
import tv.own.owntv.ui.components.OwnTVIcon

/** Series section: its flows are the steps beside this file. */
class SeriesViewModel(
    private val settings: SettingsRepository,
    internal val sourceDao: SourceDao,
    internal val categoryDao: CategoryDao,
    internal val seriesDao: SeriesDao,
    internal val favoriteDao: FavoriteDao,
    private val progressDao: ProgressDao,
    internal val customize: CustomizationStore,
    internal val folderStore: FavoriteFolderStore,
    internal val downloadManager: DownloadManager,
    private val favoriteSync: FavoriteSync,
    private val player: OwnTVPlayer,
    private val xtream: XtreamClient,
) : ViewModel() {
    data class Ctx(val profileId: Long, val sourceIds: List<Long>)
    data class Args(val key: LiveKey, val ctx: Ctx, val query: String, val sort: SortMode)

    companion object {
        val defaultRail = listOf(
            LiveRailItem(LiveKey.All, "ALL", "All", OwnTVIcon.SERIES),
            LiveRailItem(LiveKey.Favorites, "FAV", "Favorites", OwnTVIcon.STAR),
            LiveRailItem(LiveKey.History, "HIS", "History", OwnTVIcon.HISTORY),
        )
    }

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    private fun <T> Flow<Ctx>.step(body: suspend (FlowCollector<Any?>, Ctx) -> Unit): Flow<T> =
        transformLatest<Ctx, Any?> { body(this, it) } as Flow<T>

    // Declared in the order the steps run: later steps read earlier ones.
    val ctx: StateFlow<Ctx> = (settings.activeProfileId.transformLatest<Long, Any?> { ProfileSourcesLatest(this@SeriesViewModel)(this, it) }
        as Flow<Ctx>).state(Ctx(-1L, emptyList()))
    internal val seriesFolderRail: Flow<List<LiveRailItem>> = ctx.step { c, v -> FolderRailLatest(this)(c, v) }
    val railItems: StateFlow<List<LiveRailItem>> = ctx.step<List<LiveRailItem>> { c, v -> RailItemsLatest(this)(c, v) }.state(defaultRail)
    val categoryFolders: StateFlow<List<VisibleCategory>> =
        ctx.step<Pair<List<CategoryEntity>, Map<Long, Int>>> { c, v -> CategoryFoldersLatest(this)(c, v) }
            .map { (cats, counts) -> cats.mapNotNull { c -> counts[c.id]?.let { VisibleCategory(CategoryOption(c.id, c.name), it, null) } } }
            .state(emptyList())

    private val _selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val selectedKey: StateFlow<LiveKey> = _selectedKey
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    val sortMode: StateFlow<SortMode> = settings.sortSeries.state(SortMode.ALPHA)

    val series: Flow<PagingData<SeriesEntity>> = combine(_selectedKey, ctx, _searchQuery.trimMapFlow(), sortMode, ::toSeriesArgs)
        .transformLatest<Args, PagingData<SeriesEntity>> { argsFlatMapLatest(this@SeriesViewModel, it) }
        .cachedIn(viewModelScope)
    val count: StateFlow<Int> = combine(_selectedKey, ctx, ::toKeyAndCtx)
        .transformLatest<Pair<LiveKey, Ctx>, Int> { countFlatMapLatest(this@SeriesViewModel, it) }.state(0)
    val favoriteIds: StateFlow<Set<Long>> = SeriesViewModelIdSetMap(
        ctx.transformLatest<Ctx, List<Long>> { favoriteIdsFlatMapLatest(this@SeriesViewModel, it) }).state(emptySet())
    val episodeFavoriteIds: StateFlow<Set<Long>> =
        ctx.flatMapLatest { favoriteDao.observeFavoriteIds(it.profileId, MediaType.EPISODE) }.map { it.toSet() }.state(emptySet())

    private val _selectedSeries = MutableStateFlow<SeriesEntity?>(null)
    val selectedSeries: StateFlow<SeriesEntity?> = _selectedSeries
    /** Null: the first season. */
    private val _selectedSeason = MutableStateFlow<Int?>(null)
    val selectedSeason: StateFlow<Int?> = _selectedSeason
    /** By season, then episode number. */
    val episodes: StateFlow<List<EpisodeEntity>> =
        _selectedSeries.transformLatest<SeriesEntity?, List<EpisodeEntity>> { episodesFlatMapLatest(this@SeriesViewModel, it) }
            .map { it.sortedWith(compareBy<EpisodeEntity> { e -> e.season }.then(EpisodeNumberComparator())) }.state(emptyList())
    /** The opened series' episode fetch: LOADING while it runs, then DONE or FAILED. */
    enum class EpisodesFetch { LOADING, DONE, FAILED }
    private val _episodesFetch = MutableStateFlow(EpisodesFetch.DONE)
    val episodesFetch: StateFlow<EpisodesFetch> = _episodesFetch
    val progressByEpisode: StateFlow<Map<Long, Float>> =
        MovieViewModelProgressFractionMap(ctx.flatMapLatest { progressDao.observeForType(it.profileId, MediaType.EPISODE) }).state(emptyMap())
    val downloadStates: StateFlow<Map<Long, DownloadEntity>> = SeriesViewModelDownloadMap(
        ctx.transformLatest<Ctx, List<*>> { downloadsFlatMapLatest(this@SeriesViewModel, it) } as Flow<List<DownloadEntity>>).state(emptyMap())

    /** The season playing in the player, and its series' name. */
    private var playing: List<EpisodeEntity> = emptyList()
    private var playingName: String? = null

    init {
        viewModelScope.launch { player.playlistEnded.collect(NextSeasonCollector(this@SeriesViewModel)) }
    }

    fun select(key: LiveKey) { _selectedKey.value = key; _selectedSeries.value = null }
    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun selectSeason(season: Int) { _selectedSeason.value = season }
    fun closeSeries() { _selectedSeries.value = null }

    fun toggleSort() {
        viewModelScope.launch { settings.setSortSeries(if (sortMode.value == SortMode.PLAYLIST) SortMode.ALPHA else SortMode.PLAYLIST) }
    }

    /** Opens [series] and fetches its episodes from the provider into Room (M3U episodes come with the playlist). */
    fun openSeries(series: SeriesEntity) {
        _selectedSeries.value = series
        _selectedSeason.value = null
        _episodesFetch.value = EpisodesFetch.LOADING
        viewModelScope.launch {
            val fetched = runCatching {
                val src = sourceDao.getById(series.sourceId) ?: return@runCatching
                if (src.type != SourceType.XTREAM || series.remoteId == null) return@runCatching
                val old = seriesDao.episodesBySeries(series.id).first().associate { it.remoteId to it.id }
                seriesDao.upsertEpisodes(xtream.seriesEpisodes(src, series.remoteId).map {
                    EpisodeEntity(old[it.id] ?: 0L, series.id, series.sourceId, it.id, it.season, it.episodeNumber, it.title, it.streamUrl, it.durationSecs)
                })
            }
            // Stored episodes reach [episodes] before the fetch counts as done, so "no episodes" does not flash.
            if (fetched.isSuccess && seriesDao.episodesBySeries(series.id).first().isNotEmpty()) episodes.first { e -> e.any { it.seriesId == series.id } }
            if (_selectedSeries.value == series) _episodesFetch.value = if (fetched.isSuccess) EpisodesFetch.DONE else EpisodesFetch.FAILED
        }
    }

    fun toggleFavorite(series: SeriesEntity) = favorite(MediaType.SERIES, series.id, series.remoteId, series.id !in favoriteIds.value)
    fun toggleFavorite(episode: EpisodeEntity) =
        favorite(MediaType.EPISODE, episode.id, episode.remoteId, episode.id !in episodeFavoriteIds.value)

    private fun favorite(type: MediaType, id: Long, remoteId: String?, add: Boolean) {
        val pid = ctx.value.profileId
        if (pid < 0) return
        viewModelScope.launch {
            if (add) favoriteDao.add(FavoriteEntity(pid, type, id)) else favoriteDao.remove(pid, type, id)
            runCatching { favoriteSync.push(type.name, remoteId, add) }
        }
    }

    fun download(episode: EpisodeEntity) {
        val pid = ctx.value.profileId
        if (pid >= 0) downloadManager.download(
            pid, MediaType.EPISODE, episode.id, "${_selectedSeries.value?.name.orEmpty()} ${episodeLabel(episode)}".trim(),
            episode.streamUrl, downloadStates.value[episode.id],
        )
    }

    /** Plays [episode]'s season as a playlist from [episode]. */
    fun play(episode: EpisodeEntity) {
        val season = episodes.value.filter { it.season == episode.season }
        playList(_selectedSeries.value?.name, season, season.indexOfFirst { it.id == episode.id }.coerceAtLeast(0))
    }

    /** After a season's last episode: the next season from its first episode, when auto-play-next is on. */
    suspend fun continueToNextSeason() {
        val last = playing.lastOrNull() ?: return
        if (!settings.autoPlayNext.first()) return
        val later = seriesDao.episodesBySeries(last.seriesId).first().filter { it.season > last.season }
        val season = later.minOfOrNull { it.season } ?: return
        if (_selectedSeries.value?.id == last.seriesId) _selectedSeason.value = season
        playList(playingName, later.filter { it.season == season }.sortedWith(EpisodeNumberComparator()), 0)
    }

    private fun playList(name: String?, list: List<EpisodeEntity>, index: Int) {
        if (list.isEmpty()) return
        val pid = ctx.value.profileId
        playing = list
        playingName = name
        player.onVodProgress = { pos, dur ->
            val ep = list.firstOrNull { it.streamUrl == player.currentUrl }
            if (pid >= 0 && ep != null) viewModelScope.launch {
                progressDao.save(PlaybackProgressEntity(0L, pid, MediaType.EPISODE, ep.id, pos, dur))
            }
        }
        player.playPlaylist(list.map { PlaylistItem(it.streamUrl, MediaMeta(it.title, listOfNotNull(name, episodeLabel(it)).joinToString(" · "))) }, index)
    }

    internal fun pagingSource(key: LiveKey, ctx: Ctx, query: String, sort: SortMode): PagingSource<Int, SeriesEntity> {
        val q = query.ifBlank { null }
        val alpha = sort == SortMode.ALPHA
        return when (key) {
            LiveKey.All -> seriesDao.paging(ctx.sourceIds, null, q, alpha)
            is LiveKey.Folder -> seriesDao.paging(ctx.sourceIds, key.id, q, alpha)
            LiveKey.Favorites -> seriesDao.pagingFavorites(ctx.profileId, q, alpha)
            LiveKey.History -> seriesDao.pagingHistory(ctx.profileId, q, alpha)
            is LiveKey.FavFolder -> seriesDao.pagingByIds(key.channelIds, q, alpha)
        }
    }

    internal fun countFlow(key: LiveKey, ctx: Ctx): Flow<Int> = when (key) {
        LiveKey.All -> seriesDao.count(ctx.sourceIds, null)
        is LiveKey.Folder -> seriesDao.count(ctx.sourceIds, key.id)
        LiveKey.Favorites -> seriesDao.countFavoriteSeries(ctx.profileId)
        LiveKey.History -> seriesDao.countHistory(ctx.profileId)
        is LiveKey.FavFolder -> seriesDao.countByIds(key.channelIds)
    }
}

/** "S1 E2". */
internal fun episodeLabel(e: EpisodeEntity) = "S${e.season} E${e.episodeNumber}"
