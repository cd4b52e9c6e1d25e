/*
 * Backs the live TV screen. `abbreviate` makes short labels from names. `LiveViewModel` chains
 * per-profile state flows (`ctx`, then customizations and hidden categories, then the combined
 * view state) and picks a paging source and a count query for each rail key, search query and sort
 * mode. Its actions write favorites, watch history and EPG matches, and hand stream URLs to the
 * full-screen player or the preview engine. Those actions read `ctx.value`, so until the profile
 * flow emits they use profile id -1 and an empty source list.
 */
package tv.own.owntv.features.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.auth.FavoriteSync
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.SortMode
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * Keeps only letters, digits and spaces. Several words give up to three initials, for example "BBC
 * One HD" gives "BOH". A single word gives its first three characters upper-cased, so "news" gives
 * "NEW". A name with no usable characters gives the bullet.
 */
internal fun abbreviate(name: String): String {
    val sanitized = name.filter { it.isLetterOrDigit() || it == ' ' }.trim()
    // Runs of spaces split into empty strings; filtering them out keeps `first()` from failing on
    // an empty word.
    val words = sanitized.split(' ').filter { it.isNotBlank() }
    return when {
        words.isEmpty() -> "•"
        words.size == 1 -> words[0].take(3).uppercase()
        else -> words.take(3).joinToString("") { it.first().uppercase() }
    }
}

/** A root folder of categories; [indices] point into the live categories list (categoryDao.observe order). */
data class CategoryFolder(val name: String?, val indices: List<Int>)

/** Live TV: rail, paged channels per rail entry with search and sort, favorites, history, catch-up, EPG match, preview. */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveViewModel(
    val settings: SettingsRepository,
    val sourceDao: SourceDao,
    val categoryDao: CategoryDao,
    val channelDao: ChannelDao,
    val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
    val customize: CustomizationStore,
    val folderStore: FavoriteFolderStore,
    val epgDao: EpgDao,
    val epgSourceStore: EpgSourceStore,
    val xtreamClient: XtreamClient,
    private val favoriteSync: FavoriteSync,
    private val player: OwnTVPlayer,
    val previewEngine: LivePreviewEngine,
) : ViewModel() {
    /**
     * The active profile and its source ids; the queries, counts and actions below read them.
     */
    data class Ctx(val profileId: Long, val sourceIds: List<Long>)
    data class Args(val key: LiveKey, val ctx: Ctx, val query: String, val sort: SortMode, val state: CustState)
    /**
     * Customizations paired with hidden category ids; this is what `channelsMap` applies to each
     * paging flow.
     */
    data class CustState(val cust: SectionCustomizations, val hiddenCats: Set<Long>)

    companion object {
        val defaultRail = listOf(
            LiveRailItem(LiveKey.All, "ALL", "All", OwnTVIcon.LIVE_TV),
            LiveRailItem(LiveKey.Favorites, "FAV", "Favorites", OwnTVIcon.FAVORITE),
            LiveRailItem(LiveKey.History, "HIS", "History", OwnTVIcon.HISTORY),
        )
    }

    /**
     * Starts on All; `select` is the only writer here.
     */
    val selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val searchQuery = MutableStateFlow("")
    val search: Flow<String> = LiveViewModelSearchMap(searchQuery)
    /**
     * Shared eagerly so `toggleSort` can read `.value` at once; it holds PLAYLIST until the
     * settings flow emits.
     */
    val sortMode = settings.sortLive.stateIn(viewModelScope, SharingStarted.Eagerly, SortMode.PLAYLIST)

    // Declared in this order: each step's flow reads the ones above it.
    val ctx: StateFlow<Ctx> = settings.activeProfileId
        .transformLatest<Long, Ctx> { LiveViewModelCtxFlatMapLatest(this@LiveViewModel)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1, emptyList()))
    /**
     * `transformLatest` cancels the work for the previous context whenever `ctx` changes. Until
     * then this holds empty customizations.
     */
    val custom: StateFlow<SectionCustomizations> = ctx
        .transformLatest<Ctx, SectionCustomizations> { LiveViewModelCustomFlatMapLatest(this@LiveViewModel)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())
    /**
     * Hidden category ids for the current context; the set is empty until the first emission.
     */
    val hiddenCats: StateFlow<Set<Long>> = ctx
        .transformLatest<Ctx, Set<Long>> { LiveViewModelHiddenCatsFlatMapLatest(this@LiveViewModel)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Both inputs are StateFlows, so this emits as soon as it is collected and again whenever
     * either one changes.
     */
    val channelViewState = combine(custom, hiddenCats, ::custResolved)
    /**
     * History channels for the current context, re-evaluated against the latest customization
     * state on every change of either side.
     */
    val recentlyWatched = combine(
        ctx.transformLatest<Ctx, List<ChannelEntity>> { LiveViewModelRecentlyWatchedFlatMapLatest(this@LiveViewModel)(this, it) },
        channelViewState,
        LiveViewModelRecentlyWatched()::invoke,
    )

    internal fun Flow<PagingData<ChannelEntity>>.channelsMap(state: CustState) = ChannelsMapFlow(this, state)

    /**
     * Folder queries use only the category id and ignore `ctx.sourceIds`. Favorites, History and
     * FavFolder ignore the sort and take a possibly null query. For example, All with a query of "
     * " and ALPHA sort gives `q` null and `alpha` true, so it returns `searchAll(null,
     * sourceIds)`.
     */
    fun pagingSource(key: LiveKey, ctx: Ctx, query: String, sort: SortMode): PagingSource<Int, ChannelEntity> {
        // A blank or whitespace-only query means no filtering.
        val q = query.ifBlank { null }
        // Any mode other than PLAYLIST is treated as alphabetical.
        val alpha = sort != SortMode.PLAYLIST
        return when (key) {
            LiveKey.All -> when {
                q != null -> channelDao.search(q, ctx.sourceIds)
                alpha -> channelDao.searchAll(null, ctx.sourceIds)
                else -> channelDao.pagingAllOriginal(ctx.sourceIds)
            }
            is LiveKey.Folder -> when {
                q != null -> channelDao.searchInCategory(q, key.id)
                alpha -> channelDao.pagingByCategoryAlpha(key.id)
                else -> channelDao.pagingByCategory(key.id)
            }
            LiveKey.Favorites -> channelDao.searchFavorites(q, ctx.profileId)
            LiveKey.History -> channelDao.searchHistory(q, ctx.profileId)
            is LiveKey.FavFolder -> channelDao.searchInIds(q, key.channelIds)
        }
    }

    /** Channels under [key]; for All, channels of [hiddenIds] categories are not counted. */
    fun countFlow(key: LiveKey, ctx: Ctx, hiddenIds: Set<Long>): Flow<Int> = when (key) {
        // Only All subtracts hidden categories; the set is passed as a list for the DAO call.
        LiveKey.All -> channelDao.countAllExcluding(ctx.sourceIds, hiddenIds.toList())
        is LiveKey.Folder -> channelDao.countByCategory(key.id)
        LiveKey.Favorites -> channelDao.countFavorites(ctx.profileId)
        // History is counted from the history table for LIVE items rather than through
        // `channelDao`.
        LiveKey.History -> historyDao.count(ctx.profileId, MediaType.LIVE)
        is LiveKey.FavFolder -> channelDao.countByIds(key.channelIds)
    }

    fun select(key: LiveKey) { selectedKey.value = key }

    fun setSearchQuery(query: String) { searchQuery.value = query }

    fun toggleSort() {
        // PLAYLIST flips to ALPHA and every other mode goes to PLAYLIST. `sortMode` changes only
        // after the settings flow emits the new value.
        viewModelScope.launch { settings.setSortLive(if (sortMode.value == SortMode.PLAYLIST) SortMode.ALPHA else SortMode.PLAYLIST) }
    }

    /**
     * The local favorite row is written first. A failure in the remote push is swallowed by
     * `runCatching`, so it never rolls back the local change.
     */
    suspend fun toggleFavorite(ch: ChannelEntity) {
        val pid = ctx.value.profileId
        // A one-off snapshot of the favorite ids decides whether this call adds or removes.
        val add = ch.id !in favoriteIds.first()
        if (add) favoriteDao.add(FavoriteEntity(profileId = pid, mediaType = MediaType.LIVE, itemId = ch.id))
        else favoriteDao.remove(pid, MediaType.LIVE, ch.id)
        runCatching { favoriteSync.push("live", ch.remoteId, add) }
    }

    /** Plays [ch] live in the full-screen player and records it in watch history. */
    suspend fun play(ch: ChannelEntity) {
        // The preview is stopped first so its stream is not left running under the full-screen
        // player.
        previewEngine.stop()
        player.loadUrl(ch.streamUrl, MediaMeta(title = ch.name, logoUrl = ch.logoUrl), isLive = true)
        // History is recorded after the load call, under whatever profile `ctx` holds at that
        // moment.
        historyDao.record(WatchHistoryEntity(profileId = ctx.value.profileId, type = MediaType.LIVE, itemId = ch.id))
    }

    suspend fun catchupProgrammes(ch: ChannelEntity): List<EpgProgrammeEntity> = CatchupProgrammes(ch, this)()

    /** Plays [programme]'s catch-up URL; null when none can be built. */
    suspend fun playCatchup(ch: ChannelEntity, programme: EpgProgrammeEntity): String? {
        // When no URL can be built, this returns before stopping the preview, so the preview keeps
        // playing.
        val url = LiveViewModelPlayCatchupProgrammeUrl(this, ch, programme)() ?: return null
        previewEngine.stop()
        // Catch-up is loaded without `isLive`, unlike `play`.
        player.loadUrl(url, MediaMeta(title = programme.title, subtitle = ch.name, logoUrl = ch.logoUrl))
        return url
    }

    /** Guide channels of the profile's sources and the stored EPG sources, for the match picker. */
    suspend fun epgChannels(): List<EpgChannelEntity> =
        epgDao.channelsForSources(ctx.value.sourceIds + epgSourceStore.getAll().map { it.id })

    /** Also sets the channel's xmlTvKey, which the Guide reads. */
    suspend fun setEpgMatch(ch: ChannelEntity, epgChannelId: String) {
        // The customization keeps the id exactly as given. The channel's key is trimmed and
        // lower-cased, so " BBC1.uk " is stored as "bbc1.uk".
        customize.setEpgMatch(ctx.value.profileId, MediaType.LIVE, CustomizeKeys.channel(ch), epgChannelId)
        channelDao.setXmlTvKey(ch.id, epgChannelId.trim().lowercase())
    }

    /** Now, next and upcoming from the Xtream short guide; empty for other sources or on a failed call. */
    suspend fun nowNext(ch: ChannelEntity): EpgNowNext {
        val source = sourceDao.getById(ch.sourceId)
        val id = ch.remoteId
        // A missing source, a non-Xtream source or a null remote id gives no entries.
        val entries = if (source?.type != SourceType.XTREAM || id == null) emptyList()
        else runCatching { xtreamClient.shortEpg(source, id) }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        val sorted = entries.sortedWith(EpgStartMsComparator())
        val upcoming = sorted.filter { it.startMs > now }
        // Suppose now=1000 and the entries are [500,900), [900,1500), [1500,2000) and [2000,…).
        // Now is the latest-starting entry covering 1000, [900,1500). Next is 1500, and the rest
        // is [2000].
        return EpgNowNext(sorted.lastOrNull { it.startMs <= now && it.stopMs > now }, upcoming.firstOrNull(), upcoming.drop(1))
    }

    /** Starts the preview of [ch] when the live-preview setting is on and returns its outcome (PLAYING or ERROR). */
    suspend fun preview(ch: ChannelEntity?): LivePreviewEngine.State? {
        // A null channel or a disabled setting stops any running preview and returns null.
        if (ch == null || !settings.livePreviewEnabled.first()) {
            previewEngine.stop()
            return null
        }
        previewEngine.play(ch.streamUrl)
        // Suspends until the engine's state reaches PLAYING or ERROR; if neither ever arrives, the
        // call keeps waiting.
        return previewEngine.state.first(::watchExoOutcomeTerminal)
    }
}
