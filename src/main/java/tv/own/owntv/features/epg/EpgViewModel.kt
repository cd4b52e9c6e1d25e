package tv.own.owntv.features.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.CatchupUrl
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.epg.XmlTvImport
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer

@OptIn(ExperimentalCoroutinesApi::class)
class EpgViewModel(
    private val settings: SettingsRepository,
    private val sourceDao: SourceDao,
    val channelDao: ChannelDao,
    private val epgDao: EpgDao,
    val customize: CustomizationStore,
    private val epgSourceStore: EpgSourceStore,
    private val xmlTv: XmlTvImport,
    private val http: OkHttpClient,
    private val xtreamClient: XtreamClient,
    private val player: OwnTVPlayer,
) : ViewModel() {

    data class EpgMatchSuggestion(val channel: ChannelEntity, val epgChannelId: String, val displayName: String?, val score: Double)

    private val _state = MutableStateFlow(EpgUiState())
    val state: StateFlow<EpgUiState> = _state.asStateFlow()

    /** Programmes in the window by guide key (channels' xmlTvKey). */
    private val _programmes = MutableStateFlow<Map<String, List<EpgProgrammeEntity>>>(emptyMap())
    val programmes: StateFlow<Map<String, List<EpgProgrammeEntity>>> = _programmes.asStateFlow()

    /** Auto-match suggestions below 0.92 waiting for review. */
    private val _review = MutableStateFlow<List<EpgMatchSuggestion>>(emptyList())
    val review: StateFlow<List<EpgMatchSuggestion>> = _review.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val reload = MutableStateFlow(0)
    private var started = false
    private var importJob: Job? = null

    private class Ctx(val profileId: Long, val sources: List<SourceEntity>) {
        val ids = sources.map { it.id }
    }

    private val ctx = settings.activeProfileId
        .flatMapLatest { pid -> if (pid < 0) flowOf(Ctx(pid, emptyList())) else sourceDao.observeForProfile(pid).map { Ctx(pid, it) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val custom = settings.activeProfileId
        .transformLatest { liveCustomizations(this@EpgViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())

    private val minute = flow { while (true) { emit(System.currentTimeMillis()); delay(60_000) } }

    init {
        viewModelScope.launch {
            combine(ctx.filterNotNull(), _query, settings.guideSort, minute, reload) { c, q, sort, now, _ -> Load(c, q, sort, now) }
                .collectLatest { load(it) }
        }
    }

    private class Load(val ctx: Ctx, val q: String, val sort: SettingsRepository.GuideSort, val now: Long)

    fun search(q: String) { _query.value = q }

    private suspend fun load(l: Load) {
        val ids = l.ctx.ids
        val guides = epgSourceStore.getAll()
        val gids = (ids + guides.map { it.id }).distinct()
        if (!started && ids.isNotEmpty()) {
            started = true
            syncKeys(l.ctx)
            // The first opening with nothing stored imports the guides, showing the loading box.
            if (epgDao.countProgrammes(gids) == 0) { refresh(); return }
        }
        // An hour back from the last half hour (so the last hour's programme is there for catch-up), four hours across.
        val from = l.now - l.now % 1_800_000L - 3_600_000L
        val to = from + 4 * 3_600_000L
        val found = channelDao.channelsWithGuide(ids, from, to, l.q.trim().ifEmpty { null }, 500)
        val channels = when (l.sort) {
            SettingsRepository.GuideSort.LIVE_TV -> found
            SettingsRepository.GuideSort.NAME -> found.sortedWith(ChannelNameComparator())
            SettingsRepository.GuideSort.CATCHUP -> found.sortedWith(ChannelCatchupComparator())
        }
        val keys = channels.mapNotNull { it.xmlTvKey }.distinct()
        _programmes.value = if (keys.isEmpty()) emptyMap() else epgDao.programmesInWindow(gids, keys, from, to)
            .distinctBy { Triple(it.channelId, it.startMs, it.title) }
            .groupBy { it.channelId }
        val stats = _state.value.stats ?: "${epgDao.countChannels(gids)} guide channels · ${epgDao.countProgrammes(gids)} programmes"
        val catchup = channelDao.countCatchup(ids)
        val hasGuides = guides.isNotEmpty()
        _state.update {
            it.copy(
                channels = channels, windowStart = from, windowEnd = to, now = l.now, loading = false,
                hasEpgSources = hasGuides, stats = stats, catchupCount = catchup,
            )
        }
    }

    private fun guideIds(ids: List<Long>) = (ids + epgSourceStore.getAll().map { it.id }).distinct()

    fun refresh() {
        if (importJob?.isActive == true) return
        val c = ctx.value ?: return
        importJob = viewModelScope.launch {
            importGuides(c.sources)
            reload.value++
        }
    }

    /** Imports each source's own guide and every stored guide; sets refreshing, message and stats. */
    private suspend fun importGuides(sources: List<SourceEntity>) {
        _state.update { it.copy(refreshing = true, message = null, isError = false) }
        val errors = ArrayList<String>()
        sources.forEach { s -> runCatching { guideUrl(s) }.getOrNull()?.let { epgSourceStore.put(EpgSourceStore.EpgSource(s.id, s.name, it)) } }
        var ch = 0
        var pr = 0
        val guides = epgSourceStore.getAll()
        guides.forEach { g ->
            runCatching { xmlTv.import(g.id, g.url) }
                .onSuccess { ch += it.channels; pr += it.programmes }
                .onFailure { errors += "${g.name}: ${it.message}" }
        }
        _state.update {
            it.copy(
                refreshing = false,
                hasEpgSources = guides.isNotEmpty(),
                isError = errors.isNotEmpty(),
                message = when {
                    guides.isEmpty() -> "No guide source: the playlist names no XMLTV guide"
                    errors.isNotEmpty() -> "Guide refresh failed: " + errors.joinToString("; ")
                    else -> "Guide updated"
                },
                stats = "$ch guide channels · $pr programmes",
            )
        }
    }

    /** Xtream: xmltv.php beside the player API; M3U: the url-tvg (or x-tvg-url) of its header. */
    private suspend fun guideUrl(s: SourceEntity): String? = if (s.type == SourceType.XTREAM) xtreamClient.xmltvUrl(s)
    else withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(s.url).build()).execute().use { r ->
            val head = r.body?.source()?.readUtf8Line().orEmpty()
            Regex("(?:url-tvg|x-tvg-url)=\"([^\",]+)").find(head)?.groupValues?.get(1)
        }
    }

    /** Runs AutoMatchEpgBlock: matches of 0.92 or more are applied, the rest listed for review. */
    fun autoMatch() {
        val c = ctx.value ?: return
        viewModelScope.launch {
            val candidates = epgDao.channelsForSources(guideIds(c.ids))
            val (applied, rest) = AutoMatchEpgBlock(this@EpgViewModel, c.profileId, c.ids, candidates,
                candidates.map { it.epgChannelId }.toSet(), custom.value).run()
            syncKeys(c)
            _review.value = rest
            _state.update { it.copy(message = "Auto-match applied $applied, ${rest.size} to review", isError = false) }
            reload.value++
        }
    }

    /** Best guide channel for one channel, offered for review. */
    fun matchOne(channel: ChannelEntity) {
        val c = ctx.value ?: return
        viewModelScope.launch {
            val best = autoMatchOneBest(epgDao.channelsForSources(guideIds(c.ids)), channel)
            if (best == null) {
                _state.update { it.copy(message = "No guide channel resembles ${channel.name}", isError = false) }
            } else {
                _review.update { r -> listOf(EpgMatchSuggestion(channel, best.epgChannelId, best.displayName, best.score)) + r.filter { it.channel.id != channel.id } }
            }
        }
    }

    fun accept(s: EpgMatchSuggestion) {
        val c = ctx.value ?: return
        viewModelScope.launch {
            customize.setEpgMatch(c.profileId, MediaType.LIVE, CustomizeKeys.channel(s.channel), s.epgChannelId)
            channelDao.setXmlTvKey(s.channel.id, s.epgChannelId.trim().lowercase())
            _review.update { r -> r - s }
            reload.value++
        }
    }

    fun dismissReview() { _review.value = emptyList() }

    /** Channels' xmlTvKey follows their EPG match, so the guide shows matched channels. */
    private suspend fun syncKeys(c: Ctx) {
        val matches = customize.observe(c.profileId, MediaType.LIVE).first().epgMatches
        channelDao.allForSources(c.ids, 20000).forEach { ch ->
            val k = matches[CustomizeKeys.channel(ch)]?.trim()?.lowercase() ?: return@forEach
            if (k != ch.xmlTvKey) channelDao.setXmlTvKey(ch.id, k)
        }
    }

    suspend fun catchupUrlFor(channel: ChannelEntity, programme: EpgProgrammeEntity): String? {
        val source = sourceDao.getById(channel.sourceId) ?: return null
        return CatchupUrl.forSource(channel, programme, source, settings.resolveCatchupTimeZone(), xtreamClient)
    }

    /** Plays a past programme's catch-up URL; false when there is none. */
    suspend fun playCatchup(channel: ChannelEntity, programme: EpgProgrammeEntity): Boolean {
        val url = playCatchupUrl(this, channel, programme) ?: return false
        player.loadUrl(url, MediaMeta(title = programme.title, subtitle = channel.name))
        return true
    }
}
