/*
 * Plays a live channel preview in its own ExoPlayer and publishes a coarse
 * IDLE/BUFFERING/PLAYING/ERROR state. play() builds the player lazily through player(), sets the
 * volume from the last audio setting and starts the URL, and listener callbacks then move the
 * state. stop() releases the player, so the next play() builds a fresh one and reattaches the
 * remembered surface. The surface and the audio flag live in fields so they survive that rebuild.
 */
package tv.own.owntv.player

import android.content.Context
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.koin.core.context.GlobalContext
import tv.own.owntv.features.settings.data.SettingsRepository

/** Small ExoPlayer for the live channel preview. Built on the main thread, whose looper drives it. */
class LivePreviewEngine(private val context: Context, private val http: OkHttpClient) {
    enum class State { IDLE, BUFFERING, PLAYING, ERROR }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state
    /**
     * Starts false, so the preview is silent until the setting emits true; each play() reads it
     * again for the new player.
     */
    private var audio = false
    private var surface: Surface? = null
    private var exo: ExoPlayer? = null

    init {
        // The preview-audio setting mutes or unmutes the preview.
        GlobalContext.getOrNull()?.getOrNull<SettingsRepository>()?.let { s ->
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                // Also sets the volume of a player that already exists, so a change takes effect
                // without restarting the preview.
                s.livePreviewAudio.collect { audio = it; exo?.volume = if (it) 1f else 0f }
            }
        }
    }

    private fun player(): ExoPlayer = exo ?: okHttpExoPlayer(context, http).also { p ->
            exo = p
            surface?.let(p::setVideoSurface)
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Only BUFFERING is mapped here; READY without playing leaves the previous
                    // state in place.
                    if (playbackState == Player.STATE_BUFFERING) _state.value = State.BUFFERING
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) _state.value = State.PLAYING }
                override fun onPlayerError(error: PlaybackException) { _state.value = State.ERROR }
            })
        }

    fun play(url: String) {
        val p = player()
        p.volume = if (audio) 1f else 0f
        _state.value = State.BUFFERING
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.play()
    }

    fun stop() {
        // Release rather than stop: the next play() rebuilds the player through player().
        exo?.release(); exo = null
        _state.value = State.IDLE
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
        exo?.setVideoSurface(surface)
    }
}
