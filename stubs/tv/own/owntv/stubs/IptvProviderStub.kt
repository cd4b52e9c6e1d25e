/*
 * Loads the JSON catalogue from the classpath once at construction and flattens every season's
 * episodes into numbered entries, so lookups by id run over plain lists. start() binds a JDK
 * HttpServer to loopback on daemon threads and publishes url, which img, stream, m3u and xmltv
 * embed, so they only give usable links after start. Each request is routed by path to the JSON
 * API, the M3U playlist, the XMLTV guide, a generated PNG or media. Credentials come from the
 * query string or from the path segments. Guide slots are rebuilt from the clock on every call, so
 * successive answers move forward hour by hour.
 */
package tv.own.owntv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stand-in for an IPTV provider (an Xtream Codes-style panel), served on 127.0.0.1 (a free port unless one is given) in the app's JVM.
 * Every answer is computed from stubs/iptv-catalogue.json (login in the file: demo/demo):
 * - /player_api.php?username&password[&action=get_live_categories|get_vod_categories|get_series_categories|
 *   get_live_streams|get_vod_streams|get_series|get_series_info&series_id|get_short_epg&stream_id&limit]
 *   (no action: user_info/server_info; a wrong login answers {"user_info":{"auth":0}});
 * - /get.php?username&password (M3U of the live channels with catch-up attributes; 401 on a wrong login);
 * - /xmltv.php?username&password (guide: hourly programmes from 2 days back to 1 day ahead, titled from "shows");
 * - media: /live/u/p/ID.ts (one second of PCM WAV, a tone whose pitch comes from the id, that a player can read;
 *   no Content-Length, like a live stream), /movie/u/p/ID.ext,
 *   /series/u/p/EPISODE.ext and /timeshift/u/p/MINUTES/yyyy-MM-dd:HH-mm/ID.ts (a few KB with Content-Length and
 *   X-Content-Duration; a movie flagged "no_video" adds `X-Video-Frames: none`); /images/NAME.png: a plain colour picture for logos and posters.
 */
class IptvProviderStub {
    private val cat = JSONObject(javaClass.getResourceAsStream("/iptv-catalogue.json")!!.bufferedReader().readText())
    private val user = cat.getString("username")
    private val pass = cat.getString("password")
    private fun list(key: String, o: JSONObject = cat) = o.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val channels = list("channels")
    private val movies = list("movies")
    private val series = list("series")
    private val episodes = series.flatMap { s -> list("seasons", s).flatMap { se -> list("episodes", se).mapIndexed { i, e -> Ep(s, se.getInt("season"), i + 1, e) } } }
    private class Ep(val series: JSONObject, val season: Int, val num: Int, val o: JSONObject)

    private var server: HttpServer? = null
    lateinit var url: String
        private set

    /** On [port], or a free one. */
    fun start(port: Int = 0): IptvProviderStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) } finally { ex.close() }
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "iptv-stub").apply { isDaemon = true } }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ok = q["username"] == user && q["password"] == pass
        val path = ex.requestURI.path
        when {
            path == "/player_api.php" ->
                send(ex, 200, "application/json", (if (ok) api(q) else JSONObject().put("user_info", JSONObject().put("auth", 0))).toString().toByteArray())
            path == "/get.php" || path == "/xmltv.php" ->
                if (!ok) send(ex, 401, "text/plain", "Invalid login".toByteArray())
                else if (path == "/get.php") send(ex, 200, "audio/x-mpegurl", m3u().toByteArray())
                else send(ex, 200, "application/xml", xmltv().toByteArray())
            path.startsWith("/images/") -> send(ex, 200, "image/png", png(path))
            else -> media(ex, path.trim('/').split('/'))
        }
    }

    private fun img(name: String) = "$url/images/${name.filter(Char::isLetterOrDigit)}.png"
    private fun category(o: JSONObject, key: String) =
        list(key).firstOrNull { it.getString("id") == o.getString("category") }?.getString("name") ?: ""
    private fun stream(kind: String, id: Any, ext: String) = "$url/$kind/$user/$pass/$id.$ext"

    private fun api(q: Map<String, String>): Any = when (q["action"]) {
        null -> JSONObject()
            .put("user_info", JSONObject().put("auth", 1).put("username", user).put("status", "Active").put("max_connections", "1"))
            .put("server_info", JSONObject().put("url", "127.0.0.1").put("timezone", "UTC").put("timestamp_now", System.currentTimeMillis() / 1000))
        "get_live_categories", "get_vod_categories", "get_series_categories" ->
            JSONArray(list(q["action"]!!.removePrefix("get_")).map {
                JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
            })
        "get_live_streams" -> JSONArray(channels.mapIndexed { i, c ->
            JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live")
                .put("stream_id", c.getInt("id")).put("stream_icon", img(c.getString("name")))
                .put("epg_channel_id", c.opt("epg")).put("category_id", c.getString("category"))
                .put("tv_archive", if (c.getInt("catchup_days") > 0) 1 else 0)
                .put("tv_archive_duration", c.getInt("catchup_days")).put("direct_source", "")
        })
        "get_vod_streams" -> JSONArray(movies.mapIndexed { i, m ->
            JSONObject().put("num", i + 1).put("name", m.getString("name")).put("stream_type", "movie")
                .put("stream_id", m.getInt("id")).put("stream_icon", img(m.getString("name")))
                .put("rating", m.getDouble("rating").toString()).put("category_id", m.getString("category"))
                .put("container_extension", m.getString("ext")).put("year", m.getString("year"))
                .put("plot", m.getString("plot")).put("duration_secs", m.getInt("duration_min") * 60)
                .put("backdrop_path", JSONArray().put(img(m.getString("name") + "bd")))
        })
        "get_series" -> JSONArray(series.mapIndexed { i, s ->
            JSONObject().put("num", i + 1).put("name", s.getString("name")).put("series_id", s.getInt("id"))
                .put("cover", img(s.getString("name"))).put("plot", s.getString("plot")).put("year", s.getString("year"))
                .put("rating", s.getDouble("rating").toString()).put("category_id", s.getString("category"))
                .put("backdrop_path", JSONArray().put(img(s.getString("name") + "bd")))
        })
        "get_series_info" -> {
            val s = series.first { it.getInt("id").toString() == q["series_id"] }
            val eps = episodes.filter { it.series === s }
            JSONObject()
                .put("info", JSONObject().put("name", s.getString("name")).put("cover", img(s.getString("name"))).put("plot", s.getString("plot")))
                .put("seasons", JSONArray(eps.groupBy { it.season }.map { (n, l) ->
                    JSONObject().put("season_number", n).put("name", "Season $n").put("episode_count", l.size)
                }))
                .put("episodes", JSONObject(eps.groupBy { it.season }.map { (n, l) ->
                    n.toString() to JSONArray(l.map { e ->
                        JSONObject().put("id", e.o.getInt("id").toString()).put("episode_num", e.num).put("season", e.season)
                            .put("title", e.o.getString("title")).put("container_extension", "mp4")
                            .put("info", JSONObject().put("duration_secs", 2520).put("plot", "${s.getString("name")}: ${e.o.getString("title")}")
                                .put("movie_image", img(e.o.getString("title"))))
                    })
                }.toMap()))
        }
        "get_short_epg" -> {
            val c = channels.first { it.getInt("id").toString() == q["stream_id"] }
            val now = System.currentTimeMillis()
            val f = fmt("yyyy-MM-dd HH:mm:ss")
            JSONObject().put("epg_listings", JSONArray(programmes(c).filter { it.second > now }.take(q["limit"]?.toInt() ?: 4).map { (a, b, t) ->
                JSONObject().put("epg_id", c.getString("epg")).put("channel_id", c.getString("epg")).put("lang", "en")
                    .put("title", b64(t)).put("description", b64("$t on ${c.getString("name")}"))
                    .put("start", f.format(Date(a))).put("end", f.format(Date(b)))
                    .put("start_timestamp", (a / 1000).toString()).put("stop_timestamp", (b / 1000).toString())
            }))
        }
        else -> JSONArray()
    }

    /** Hourly slots from 48 h before to 24 h after the current hour; titles cycle through the channel's shows. */
    private fun programmes(c: JSONObject): List<Triple<Long, Long, String>> {
        val shows = c.getJSONArray("shows")
        if (shows.length() == 0 || c.isNull("epg")) return emptyList()
        val h = 3_600_000L
        val first = System.currentTimeMillis() / h - 48
        return (first until first + 72).map { Triple(it * h, (it + 1) * h, shows.getString((it % shows.length()).toInt())) }
    }

    private fun m3u() = buildString {
        append("#EXTM3U url-tvg=\"$url/xmltv.php?username=$user&password=$pass\"\n")
        for (c in channels) {
            val id = c.getInt("id")
            val days = c.getInt("catchup_days")
            append("#EXTINF:-1")
            if (!c.isNull("epg")) append(" tvg-id=\"${c.getString("epg")}\"")
            append(" tvg-name=\"${c.getString("name")}\" tvg-logo=\"${img(c.getString("name"))}\" group-title=\"${category(c, "live_categories")}\"")
            if (days > 0) append(" catchup=\"default\" catchup-days=\"$days\" catchup-source=\"$url/timeshift/$user/$pass/{duration:60}/{Y}-{m}-{d}:{H}-{M}/$id.ts\"")
            append(",${c.getString("name")}\n${stream("live", id, "ts")}\n")
        }
    }

    private fun xmltv() = buildString {
        val f = fmt("yyyyMMddHHmmss Z")
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"IptvProviderStub\">\n")
        for (c in channels.filter { !it.isNull("epg") }) append(
            "<channel id=\"${esc(c.getString("epg"))}\"><display-name>${esc(c.getString("name"))}</display-name>" +
                "<icon src=\"${img(c.getString("name"))}\"/></channel>\n"
        )
        for (c in channels) for ((a, b, t) in programmes(c)) append(
            "<programme start=\"${f.format(Date(a))}\" stop=\"${f.format(Date(b))}\" channel=\"${esc(c.getString("epg"))}\">" +
                "<title lang=\"en\">${esc(t)}</title><desc lang=\"en\">${esc("$t on ${c.getString("name")}")}</desc></programme>\n"
        )
        append("</tv>\n")
    }

    /** Live answers without Content-Length; VOD, episodes and timeshift with it and X-Content-Duration (seconds). */
    private fun media(ex: HttpExchange, p: List<String>) {
        if (p.size < 4 || p[1] != user || p[2] != pass) return send(ex, if (p.size < 4) 404 else 401, "text/plain", byteArrayOf())
        val id = p.last().substringBefore('.').toIntOrNull()
        val secs = when (p[0]) {
            "live" -> channels.firstOrNull { it.getInt("id") == id }?.let { 0 }
            "movie" -> movies.firstOrNull { it.getInt("id") == id }?.let { it.getInt("duration_min") * 60 }
            "series" -> episodes.firstOrNull { it.o.getInt("id") == id }?.let { 2520 }
            "timeshift" -> channels.firstOrNull { it.getInt("id") == id && it.getInt("catchup_days") > 0 }?.let { p[3].toInt() * 60 }
            else -> null
        } ?: return send(ex, 404, "text/plain", byteArrayOf())
        // Non-live bodies are a repeating byte pattern, not decodable video, unlike a real
        // provider's files. The size is 4096 plus 512 per step of id mod 7; for example, id 10
        // gives 4096 + 3 × 512 = 5632 bytes.
        val body = if (p[0] == "live") wav(id!!) else ByteArray(4096 + (id!! % 7) * 512) { (it * 31 + id).toByte() }
        val type = if (p.last().endsWith(".ts")) "video/mp2t" else "video/mp4"
        if (secs > 0) ex.responseHeaders.add("X-Content-Duration", secs.toString())
        if (p[0] == "movie" && movies.first { it.getInt("id") == id }.optBoolean("no_video")) ex.responseHeaders.add("X-Video-Frames", "none")
        send(ex, 200, type, body, chunked = secs == 0)
    }

    /** One second of 8 kHz 16-bit mono PCM in a RIFF/WAVE file: a sine tone at 220 Hz plus 20 Hz per step of the id. */
    private fun wav(id: Int): ByteArray {
        val rate = 8000
        val hz = 220.0 + (id % 20) * 20
        val b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(rate * 2)
        repeat(rate) { b.putShort((sin(2 * PI * hz * it / rate) * 8000).toInt().toShort()) }
        return b.array()
    }

    private fun png(path: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val rgb = path.hashCode() and 0x7F7F7F or 0x303030
        for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray, chunked: Boolean = false) {
        ex.responseHeaders.add("Content-Type", type)
        val head = ex.requestMethod == "HEAD"
        if (head && !chunked) ex.responseHeaders.add("Content-Length", body.size.toString())
        ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else if (chunked) 0 else body.size.toLong())
        if (!head && body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun fmt(p: String) = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}
