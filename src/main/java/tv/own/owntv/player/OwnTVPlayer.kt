/*
 * Plays one stream at a time with mpv. When an HDR stream's tracks allow it, playback moves
 * mid-stream to an ExoPlayer. loadUrl resets the per-item flows and sends loadfile to mpv. mpv
 * property changes come back through an observer, are re-posted to the main-thread scope and land
 * in onMpv, which fills the flows and may call switchToExo or ended. loadGeneration changes on
 * every load and stop, and delayed coroutines (recoveries, the ExoPlayer position poll) compare it
 * so they drop work for an older item. Settings are collected into fields and pushed into
 * whichever engine exists each time one changes.
 */
package tv.own.owntv.player

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.stubs.mpv.Mpv

/** One audio or subtitle track as the track dialogs list it. */
data class TrackOption(val id: Int, val label: String, val selected: Boolean)

// ExoPlayer takes a stream only when it plays every audio track safely and no subtitle is a bitmap one.
internal fun exoCanPlay(audioCodecs: List<String>, subCodecs: List<String>): Boolean =
    audioCodecs.all { it in EXO_SAFE_AUDIO_CODECS } && subCodecs.none { it in BITMAP_SUB_CODECS }

/**
 * The app's one player. mpv plays everything; an HDR stream (with the HDR setting on) moves to ExoPlayer,
 * which passes HDR through, when [exoCanPlay] allows it. All state changes run on the main thread.
 */
class OwnTVPlayer(
    private val context: Context,
    private val settings: SettingsRepository,
    private val connectivity: ConnectivityObserver,
    private val http: OkHttpClient,
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the rest; Main.immediate runs
     * launched work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Both engines are built lazily and set back to null by onTrimMemory when nothing is loaded.
     */
    private var mpv: Mpv? = null
    private var exo: ExoPlayer? = null
    /**
     * Last attached surface, replayed into each engine when it is built.
     */
    private var surface: Surface? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    internal val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration
    internal val _buffering = MutableStateFlow(false)
    val buffering: StateFlow<Boolean> = _buffering
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _meta = MutableStateFlow(MediaMeta())
    val meta: StateFlow<MediaMeta> = _meta
    private val _directRender = MutableStateFlow(false)
    val directRender: StateFlow<Boolean> = _directRender
    private val _videoAspect = MutableStateFlow<Float?>(null)
    val videoAspect: StateFlow<Float?> = _videoAspect
    private val _videoSize = MutableStateFlow<Pair<Int, Int>?>(null)
    val videoSize: StateFlow<Pair<Int, Int>?> = _videoSize
    private val _zoomMode = MutableStateFlow(ZoomMode.FIT)
    val zoomMode: StateFlow<ZoomMode> = _zoomMode
    private val _videoFps = MutableStateFlow<Float?>(null)
    val videoFps: StateFlow<Float?> = _videoFps
    /**
     * Incremented on every switch into or out of ExoPlayer, so collectors see a new value for each
     * switch.
     */
    private val _surfaceResetToken = MutableStateFlow(0)
    val surfaceResetToken: StateFlow<Int> = _surfaceResetToken
    private val _exoActive = MutableStateFlow(false)
    val exoActiveState: StateFlow<Boolean> = _exoActive
    private val _exoCues = MutableStateFlow<List<Cue>>(emptyList())
    val exoCues: StateFlow<List<Cue>> = _exoCues
    private val _freezeFrame = MutableStateFlow<Bitmap?>(null)
    val freezeFrame: StateFlow<Bitmap?> = _freezeFrame
    private val _audioTracks = MutableStateFlow<List<TrackOption>>(emptyList())
    val audioTracks: StateFlow<List<TrackOption>> = _audioTracks
    private val _subtitleTracks = MutableStateFlow<List<TrackOption>>(emptyList())
    val subtitleTracks: StateFlow<List<TrackOption>> = _subtitleTracks
    private val _navState = MutableStateFlow(NavState(hasPrev = false, hasNext = false))
    val navState: StateFlow<NavState> = _navState
    /**
     * The one-slot buffer lets tryEmit in ended() succeed while a collector is still busy; with no
     * collector the event is lost, since there is no replay.
     */
    private val _playlistEnded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val playlistEnded: SharedFlow<Unit> = _playlistEnded

    /** Set by the movie/series view model before loadUrl; called with VOD positions while playing and on stop. */
    var onVodProgress: ((positionMs: Long, durationMs: Long) -> Unit)? = null
    /**
     * Copy of onVodProgress taken when a non-live item starts, so reassigning the callback
     * mid-item does not redirect reports; null for live items and after stop.
     */
    private var vodSink: ((Long, Long) -> Unit)? = null
    /**
     * Position of the last report; vodTick reports again once playback is 10 s away from it in
     * either direction.
     */
    private var lastReportMs = 0L

    /**
     * Bumped by every loadUrl and stop; delayed work holding an older value does nothing.
     */
    internal var loadGeneration = 0
    internal var currentUrl: String? = null
    internal val currentTitle get() = _meta.value.title
    internal val currentSubtitle get() = _meta.value.subtitle
    internal val currentYear get() = _meta.value.year
    internal val currentLogoUrl get() = _meta.value.logoUrl
    /**
     * Height of the current item from mpv or ExoPlayer, reset to 0 on each load.
     */
    internal var currentHeightPx = 0
    /**
     * Unlike currentHeightPx, this is not reset by loadUrl and keeps the last track-list's video
     * height.
     */
    internal var lastVideoHeightPx = 0
    internal var triedSoftwareForVideo = false
    /**
     * Cleared only by an autoStart load; while true, hwDecodingActive is false and mpv gets hwdec
     * "no".
     */
    internal var forceSoftwareThisLoad = false
    internal var glUnsupported = false
    private var live = false
    /**
     * Counts automatic reloads after live errors; only an autoStart load resets it, so the budget
     * of two lasts across in-place reloads.
     */
    private var recoveries = 0
    /**
     * Held until mpv reports height, which publishes the width/height pair.
     */
    private var videoWidth = 0
    private var tracks = emptyList<Mpv.Track>()
    private var playlist = emptyList<PlaylistItem>()
    private var index = 0

    private var hw = true
    private var hdr = true
    private var alang = ""
    private var slang = ""
    private var subScale = 1f
    private var audioDelayMs = 0
    private var surround = true
    /**
     * A ZoomMode name; a name that matches no entry falls back to FIT at load time.
     */
    private var defaultZoom = "FIT"
    private var autoPlayNext = true
    private var volume = 100
    private var muted = false

    init {
        watch(settings.hwDecoding) { hw = it }
        watch(settings.hdrEnabled) { hdr = it }
        watch(settings.preferredAudioLang) { alang = it }
        watch(settings.preferredSubLang) { slang = it }
        watch(settings.subtitleScale) { subScale = it }
        watch(settings.audioDelayMs) { audioDelayMs = it }
        watch(settings.surroundSound) { surround = it }
        watch(settings.defaultZoom) { defaultZoom = it }
        watch(settings.autoPlayNext) { autoPlayNext = it }
        watch(settings.playerVolume) { volume = it }
        watch(settings.playerMuted) { muted = it }
    }

    /**
     * Each setting gets its own collector. After storing the value it re-applies every mpv option
     * and the ExoPlayer volume, so a change reaches a playing stream without a reload.
     */
    private fun <T> watch(flow: Flow<T>, set: (T) -> Unit) {
        scope.launch {
            flow.collect {
                set(it)
                // let on the nullable field: no engine is built just to apply a setting.
                mpv?.let(::applyRenderConfig)
                exo?.volume = exoVolume()
            }
        }
    }

    internal fun isLiveContent(): Boolean = live
    internal fun hwDecodingActive(): Boolean = hw && !forceSoftwareThisLoad
    /**
     * Runs block on the main scope, creating mpv first if none exists.
     */
    internal fun mpvAsync(block: (Mpv) -> Unit) { scope.launch { block(mpv()) } }

    /** Pushes the decoding and output settings into mpv. */
    internal fun applyRenderConfig(m: Mpv) {
        // hwdec is off when the setting is off or this load was forced to software.
        m.setOption("hwdec", if (hwDecodingActive()) "mediacodec" else "no")
        m.setOption("target-colorspace-hint", if (hdr) "yes" else "no")
        m.setOption("alang", alang)
        m.setOption("slang", slang)
        m.setOption("sub-scale", subScale.toString())
        // The setting is in milliseconds and mpv takes seconds: 250 becomes "0.25".
        m.setOption("audio-delay", (audioDelayMs / 1000.0).toString())
        m.setOption("audio-channels", if (surround) "auto-safe" else "stereo")
        m.setOption("volume", volume.toString())
        m.setOption("mute", if (muted) "yes" else "no")
    }

    /**
     * Created once and reused across loads. A surface attached before creation is replayed, and
     * each observed change is re-posted to scope so onMpv runs on the main thread.
     */
    private fun mpv(): Mpv = mpv ?: Mpv().also { m ->
        mpv = m
        m.setOption("vo", "gpu")
        applyRenderConfig(m)
        surface?.let(m::attachSurface)
        m.addObserver { name, value -> scope.launch { onMpv(name, value) } }
    }

    /**
     * Plays [url]. autoStart = false is an in-place reload (recovery, software retry): it keeps the
     * playlist, the zoom and the retry state of the current item.
     */
    fun loadUrl(url: String, meta: MediaMeta = MediaMeta(), isLive: Boolean = false, startPositionMs: Long = 0L, autoStart: Boolean = true) {
        // New generation for this load; delayed work still holding an older value stops.
        val gen = ++loadGeneration
        if (autoStart) {
            // Reports the outgoing VOD item's position before the sink is replaced.
            reportVod()
            vodSink = if (isLive) null else onVodProgress
            triedSoftwareForVideo = false; forceSoftwareThisLoad = false; recoveries = 0
            playlist = emptyList(); _navState.value = NavState(hasPrev = false, hasNext = false)
            // For example, defaultZoom "FILL" selects ZoomMode.FILL; any other string gives FIT.
            _zoomMode.value = ZoomMode.entries.firstOrNull { it.name == defaultZoom } ?: ZoomMode.FIT
        }
        currentUrl = url; live = isLive
        _meta.value = meta
        currentHeightPx = 0; tracks = emptyList()
        _error.value = null; _buffering.value = true; _isPlaying.value = false
        // lastReportMs starts at the resume point, so the first report comes about 10 s into
        // playback rather than at once.
        _position.value = startPositionMs; _duration.value = 0L; lastReportMs = startPositionMs
        _videoSize.value = null; _videoAspect.value = null; _videoFps.value = null; _directRender.value = false
        // Stops an active ExoPlayer before mpv loads, so an earlier HDR handoff does not keep
        // playing.
        stopExo()
        val m = mpv()
        applyRenderConfig(m)
        // The start option is in seconds: 90 500 ms becomes start=90.5.
        m.command("loadfile", url, "start=${startPositionMs / 1000.0}")
        scope.launch { checkNoVideoFrames(gen) }
    }

    /**
     * items must not be empty, because coerceIn throws on an empty range. startIndex is clamped: 7
     * on a 3-item list plays index 2. loadUrl clears the playlist, so the playlist and nav state
     * are set after the call.
     */
    fun playPlaylist(items: List<PlaylistItem>, startIndex: Int) {
        val i = startIndex.coerceIn(items.indices)
        loadUrl(items[i].url, items[i].meta)
        playlist = items; index = i
        _navState.value = NavState(hasPrev = i > 0, hasNext = i < items.lastIndex)
    }

    /**
     * Both go through playPlaylist, so the nav flags are recomputed; at either end they do
     * nothing.
     */
    fun next() { if (index < playlist.lastIndex) playPlaylist(playlist, index + 1) }
    fun previous() { if (index > 0 && playlist.isNotEmpty()) playPlaylist(playlist, index - 1) }

    fun togglePause() {
        val playing = _isPlaying.value
        // ExoPlayer is used only while it is the active engine. Otherwise mpv's pause is set to
        // the current playing flag, so playing pauses and paused resumes.
        exo?.takeIf { _exoActive.value }?.let { it.playWhenReady = !playing } ?: mpv?.setProperty("pause", playing)
        // Pausing reports VOD progress at once instead of waiting for the 10 s tick.
        if (playing) reportVod()
    }

    fun seekTo(positionMs: Long) {
        // Clamped to 0..duration once a duration is known; before that only negatives are cut: -4
        // 000 becomes 0.
        val ms = positionMs.coerceIn(0L, _duration.value.takeIf { it > 0 } ?: Long.MAX_VALUE)
        // ExoPlayer takes milliseconds, mpv's time-pos takes seconds.
        exo?.takeIf { _exoActive.value }?.seekTo(ms) ?: mpv?.setProperty("time-pos", ms / 1000.0)
    }

    fun setZoomMode(mode: ZoomMode) { _zoomMode.value = mode }
    fun selectAudio(id: Int) { mpv?.setProperty("aid", id); publishTracks() }
    /**
     * null turns subtitles off with sid "no". Both selectors refresh the lists so the selected
     * flags follow.
     */
    fun selectSubtitle(id: Int?) { mpv?.setProperty("sid", id ?: "no"); publishTracks() }

    fun stop() {
        reportVod(); vodSink = null
        // Invalidates pending reloads and the ExoPlayer poll for the old item.
        loadGeneration++
        currentUrl = null
        mpv?.command("stop"); stopExo()
        playlist = emptyList(); _navState.value = NavState(hasPrev = false, hasNext = false)
        _isPlaying.value = false; _buffering.value = false; _directRender.value = false
        _videoSize.value = null; _videoAspect.value = null; _freezeFrame.value = null
    }

    fun onAppBackgrounded() = stop()

    /** Drops the frozen frame; idle engines are released (they are rebuilt on the next load). */
    fun onTrimMemory() {
        _freezeFrame.value = null
        // A loaded item keeps both engines; they are freed only when nothing is loaded.
        if (currentUrl != null) return
        mpv?.destroy(); mpv = null
        exo?.release(); exo = null
    }

    internal fun attachSurface(s: Surface) {
        surface = s
        mpv?.attachSurface(s)
        exo?.setVideoSurface(s)
    }

    internal fun detachSurface(s: Surface) {
        // Identity check, so a destroy callback for a surface that a newer one already replaced
        // does not detach the new one.
        if (surface !== s) return
        surface = null
        mpv?.detachSurface()
        exo?.clearVideoSurface(s)
    }

    private fun onMpv(name: String, v: Any?) {
        when (name) {
            "track-list" -> {
                @Suppress("UNCHECKED_CAST")
                tracks = v as List<Mpv.Track>
                // Takes the first video track's demux height.
                tracks.firstOrNull { it.type == "video" }?.let { lastVideoHeightPx = it.demuxH }
                publishTracks()
            }
            "duration" -> _duration.value = ((v as? Number)?.toDouble() ?: 0.0).times(1000).toLong()
            "width" -> videoWidth = v as Int
            "height" -> {
                currentHeightPx = v as Int
                // Width was stored earlier and is paired here when height arrives. A reported
                // height also marks that mpv is rendering.
                _videoSize.value = videoWidth to currentHeightPx
                _directRender.value = true
            }
            "video-params/aspect" -> _videoAspect.value = (v as Number).toFloat()
            "video-params/gamma" -> if (hdr && v in setOf("pq", "hlg") && exoCanPlay(codecs("audio"), codecs("sub"))) switchToExo()
            "container-fps" -> _videoFps.value = (v as Number).toFloat()
            "time-pos" -> { _position.value = ((v as Number).toDouble() * 1000).toLong(); vodTick() }
            "pause" -> _isPlaying.value = v == false
            "playback-restart" -> _buffering.value = false
            "end-file" -> ended(v as String)
        }
    }

    /**
     * Codecs of the given type from the last track list, in track order.
     */
    private fun codecs(type: String) = tracks.filter { it.type == type }.map { it.codec }

    private fun publishTracks() {
        val m = mpv
        fun list(type: String, key: String) = tracks.filter { it.type == type }.map {
            // The label joins the upper-cased language and the codec: lang "eng" with codec "aac"
            // gives "ENG · aac". A track is selected when mpv's aid or sid equals its id; with no
            // mpv, none is.
            TrackOption(it.id, listOfNotNull(it.lang?.uppercase(), it.codec).joinToString(" · "), m?.getProperty(key) == it.id)
        }
        _audioTracks.value = list("audio", "aid")
        _subtitleTracks.value = list("sub", "sid")
    }

    private fun ended(reason: String) {
        // Captured so a reload scheduled here is dropped if another load or a stop happens first.
        val gen = loadGeneration
        // After stop there is no URL, so a late end event is ignored.
        val url = currentUrl ?: return
        _isPlaying.value = false; _buffering.value = false
        if (reason.startsWith("error")) {
            // Live errors get two automatic retries, 2 s apart each: recoveries goes 0, 1, 2, and
            // the third error falls through to the message.
            if (live && recoveries++ < 2) {
                scope.launch { delay(2_000); reloadCurrentInPlace(gen, url) }
                return
            }
            val online = connectivity.isOnline.value
            _error.value = if (online) "Couldn't open this stream." else "No connection. Playback resumes when you're back online."
            // Offline: waits for the first online value, then reloads in place with the captured
            // generation and URL.
            if (!online) scope.launch { connectivity.isOnline.first { it }; reloadCurrentInPlace(gen, url) }
            return
        }
        // A live stream that ends is reopened; VOD reports its end and moves on through the playlist.
        if (live) { scope.launch { delay(1_000); reloadCurrentInPlace(gen, url) }; return }
        // Snaps the position to the end, so the final report marks the item finished.
        _position.value = _duration.value
        reportVod()
        if (playlist.isEmpty()) return
        // Without autoPlayNext, a non-last item simply stops; playlistEnded fires only after the
        // last item.
        if (index < playlist.lastIndex) { if (autoPlayNext) next() } else _playlistEnded.tryEmit(Unit)
    }

    private fun vodTick() {
        // abs, so a backward jump of 10 s or more also reports.
        if (kotlin.math.abs(_position.value - lastReportMs) >= 10_000L) reportVod()
    }

    private fun reportVod() {
        val d = _duration.value
        // Live items, an unknown duration and a stopped player all skip reporting.
        if (live || d <= 0L || currentUrl == null) return
        lastReportMs = _position.value
        vodSink?.invoke(_position.value, d)
    }

    private val exoListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) { _isPlaying.value = isPlaying }
        override fun onCues(cueGroup: CueGroup) { _exoCues.value = cueGroup.cues }
        // The first ExoPlayer frame has been drawn, so the frozen mpv frame is dropped.
        override fun onRenderedFirstFrame() { _freezeFrame.value = null }
        override fun onPlayerError(error: PlaybackException) { _error.value = "Couldn't open this stream." }
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.height <= 0) return
            currentHeightPx = videoSize.height
            _videoSize.value = videoSize.width to videoSize.height
            // The display aspect includes the pixel aspect ratio: 1440×1080 with ratio 1.333 gives
            // about 1.78.
            _videoAspect.value = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
        override fun onPlaybackStateChanged(state: Int) {
            _buffering.value = state == Player.STATE_BUFFERING
            // ExoPlayer's end goes through the same ended() path as mpv, with reason "eof".
            if (state == Player.STATE_ENDED) ended("eof")
        }
    }

    /**
     * Volume 0..100 maps to 0..1 and anything above is capped: 150 gives 1.0; muted gives 0.
     */
    private fun exoVolume() = if (muted) 0f else (volume / 100f).coerceAtMost(1f)

    /** Hands the current stream to ExoPlayer at the current position; the last mpv frame covers the switch. */
    private fun switchToExo() {
        val url = currentUrl ?: return
        val m = mpv ?: return
        // The frame is grabbed before mpv stops, so the switch shows the last picture instead of
        // black.
        _freezeFrame.value = m.grabFrame()
        m.command("stop")
        // Built and given exoListener only once, then reused by later handoffs.
        val e = exo ?: okHttpExoPlayer(context, http).also { exo = it; it.addListener(exoListener) }
        // An empty language setting becomes null, meaning no preference.
        e.trackSelectionParameters = e.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(alang.ifEmpty { null }).setPreferredTextLanguage(slang.ifEmpty { null }).build()
        e.volume = exoVolume()
        // Resumes at the position mpv last reported.
        e.setMediaItem(MediaItem.fromUri(url), _position.value)
        e.prepare(); e.play()
        _exoActive.value = true; _surfaceResetToken.value++
        val gen = loadGeneration
        scope.launch {
            // Polls ExoPlayer's position every 500 ms and feeds vodTick, until a new load, a stop
            // or stopExo ends the loop.
            while (gen == loadGeneration && _exoActive.value) { _position.value = e.currentPosition; vodTick(); delay(500) }
        }
    }

    private fun stopExo() {
        // Acts only after a handoff; the ExoPlayer instance is stopped but kept for reuse.
        if (!_exoActive.value) return
        exo?.stop()
        _exoActive.value = false; _exoCues.value = emptyList()
        _surfaceResetToken.value++
    }
}

/** An ExoPlayer that loads through the app's OkHttp client. */
internal fun okHttpExoPlayer(context: Context, http: OkHttpClient): ExoPlayer =
    ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(http))).build()
