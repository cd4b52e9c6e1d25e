package tv.own.owntv.stubs.mpv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for the libmpv binding (a native renderer; no package is served here) that OwnTVPlayer drives.
 * It decodes nothing. It opens the URL over HTTP (headers only) and reports, on the main looper, what mpv
 * reports about a loaded file:
 * - HTTP status >= 400 or unreachable: "end-file" = "error: loading failed (...)".
 * - otherwise "track-list", "duration" (seconds: the X-Content-Duration header; none without Content-Length,
 *   i.e. a live stream; else 60), "file-loaded", then "width"/"height"/"video-params/aspect"/"container-fps"
 *   (1280x720, 25 fps), "playback-restart" and "time-pos" every 500 ms while not paused, "end-file" = "eof" at the end.
 * - A response with `X-Video-Frames: none` declares a 720p video track but no frame is ever decoded:
 *   "height" is never reported while time-pos advances (the no-video-frames case). A Content-Type of audio/... has no video track.
 * Options and properties the player sets are kept and readable through getProperty.
 */
class Mpv {
    fun interface Observer { fun onEvent(name: String, value: Any?) }

    data class Track(val id: Int, val type: String, val codec: String, val lang: String? = null, val demuxH: Int = 0)

    private val main = Handler(Looper.getMainLooper())
    private val props = HashMap<String, Any?>()
    private val observers = CopyOnWriteArrayList<Observer>()
    private var gen = 0
    private var tick = 0
    private var pos = 0.0
    private var duration: Double? = null
    private var playing = false
    var surface: Surface? = null
        private set

    fun addObserver(o: Observer) { observers += o }
    fun setOption(name: String, value: String) { props[name] = value }
    fun getProperty(name: String): Any? = props[name]
    fun attachSurface(s: Surface) { surface = s }
    fun detachSurface() { surface = null }
    /** mpv's screenshot-raw: there is no decoded frame to give. */
    fun grabFrame(): Bitmap? = null
    fun destroy() { command("stop"); observers.clear() }

    fun setProperty(name: String, value: Any?) {
        props[name] = value
        when (name) {
            "pause" -> if (value == true) { halt(); emit("pause", true) } else if (!playing && props["file-loaded"] == true) resume()
            "time-pos" -> { pos = (value as Number).toDouble(); emit("time-pos", pos); emit("playback-restart", null) }
        }
    }

    /** loadfile URL [options "start=S,pause=yes"], stop. */
    fun command(vararg args: String) {
        when (args[0]) {
            "loadfile" -> load(args[1], args.getOrNull(2).orEmpty())
            "stop" -> { gen++; halt(); props["file-loaded"] = false }
        }
    }

    private fun load(url: String, opts: String) {
        val g = ++gen
        halt(); props["file-loaded"] = false
        val o = opts.split(',').mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 } }.associate { it[0] to it[1] }
        thread(isDaemon = true) {
            val r = runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 5_000; readTimeout = 5_000
                    val code = responseCode
                    val h = headerFields.filterKeys { it != null }.mapKeys { it.key.lowercase() }.mapValues { it.value.first() }
                    disconnect(); code to h
                }
            }
            main.post { if (g == gen) opened(url, r, o["start"]?.toDoubleOrNull() ?: 0.0, o["pause"] == "yes") }
        }
    }

    private fun opened(url: String, r: Result<Pair<Int, Map<String, String>>>, start: Double, paused: Boolean) {
        val (code, h) = r.getOrElse { emit("end-file", "error: loading failed (${it.message ?: "unreachable"})"); return }
        if (code >= 400) { emit("end-file", "error: loading failed (HTTP $code)"); return }
        val audioOnly = h["content-type"].orEmpty().startsWith("audio/")
        val noFrames = h["x-video-frames"] == "none"
        duration = h["x-content-duration"]?.toDoubleOrNull() ?: if (h["content-length"] == null) null else 60.0
        val tracks = listOfNotNull(
            if (audioOnly) null else Track(1, "video", "h264", demuxH = 720),
            Track(1, "audio", "aac"), // the stand-in's media names no language
        )
        props["path"] = url; props["file-loaded"] = true; props["pause"] = paused; props["aid"] = 1
        emit("track-list", tracks)
        emit("duration", duration)
        emit("file-loaded", url)
        if (!audioOnly && !noFrames) {
            emit("width", 1280); emit("height", 720); emit("video-params/aspect", 16f / 9f); emit("container-fps", 25.0)
        }
        pos = start
        emit("time-pos", pos)
        if (!paused) resume()
    }

    private fun resume() {
        playing = true; props["pause"] = false
        emit("pause", false); emit("playback-restart", null)
        val t = ++tick
        main.postDelayed(object : Runnable {
            override fun run() {
                if (t != tick) return
                pos += 0.5
                val d = duration
                if (d != null && pos >= d) { pos = d; emit("time-pos", pos); halt(); emit("end-file", "eof"); return }
                emit("time-pos", pos)
                main.postDelayed(this, 500)
            }
        }, 500)
    }

    private fun halt() { playing = false; tick++ }

    private fun emit(name: String, value: Any?) { observers.forEach { it.onEvent(name, value) } }
}
