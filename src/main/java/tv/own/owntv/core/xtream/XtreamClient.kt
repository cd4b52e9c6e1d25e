/*
 * Builds Xtream Codes URLs from a source's address and login, and runs the two on-demand JSON
 * calls. Every URL starts from base(), so each address form the user may type yields the same
 * root. API and guide URLs carry the login as encoded query parameters, while stream and timeshift
 * URLs put it in the path. shortEpg and seriesEpisodes fetch through getText, parse with the str
 * and objects helpers, and map the results into parser entries.
 */
package tv.own.owntv.core.xtream

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.parser.XtEpisode
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resumeWithException

/** Xtream Codes player API: URLs (login as query parameters) and the on-demand calls (short EPG, series info). */
class XtreamClient(private val http: OkHttpClient) {

    /**
     * Strips whitespace, then trailing slashes, then a trailing /player_api.php, so an address
     * ending in /player_api.php/ and the bare server root give the same base.
     */
    private fun base(s: SourceEntity) = s.url.trim().trimEnd('/').removeSuffix("/player_api.php")

    /**
     * The builder encodes the login, and a null username or password becomes an empty parameter.
     * toHttpUrl throws IllegalArgumentException when the base is not a valid http(s) URL.
     */
    private fun login(source: SourceEntity, file: String) = "${base(source)}/$file".toHttpUrl().newBuilder()
        .addQueryParameter("username", source.username.orEmpty())
        .addQueryParameter("password", source.password.orEmpty())

    fun apiUrl(source: SourceEntity, action: String? = null, vararg params: Pair<String, String>): String =
        login(source, "player_api.php")
            .apply {
                // A null action leaves the plain login call, and extra params follow in the order
                // given.
                action?.let { addQueryParameter("action", it) }
                params.forEach { (k, v) -> addQueryParameter(k, v) }
            }
            .build().toString()

    /** The XMLTV guide beside the player API. */
    fun xmltvUrl(source: SourceEntity): String = login(source, "xmltv.php").build().toString()

    /** [kind] is "live", "movie" or "series". */
    fun streamUrl(source: SourceEntity, kind: String, id: String, ext: String): String =
        "${base(source)}/$kind/${source.username}/${source.password}/$id.$ext"

    /** The archive of [streamId] from [startMs] (written in the server's [tz]) for [durationMin] minutes. */
    fun timeshiftUrl(source: SourceEntity, streamId: String, startMs: Long, durationMin: Int, tz: TimeZone): String {
        // The start is written in the server's zone, so a start at 20:05 there gives a segment
        // ending in :20-05.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = tz }.format(Date(startMs))
        return "${base(source)}/timeshift/${source.username}/${source.password}/$durationMin/$start/$streamId.ts"
    }

    suspend fun shortEpg(source: SourceEntity, streamId: String, limit: Int = 4): List<XtEpgEntry> {
        // A body that is not a JSON object throws JSONException, and an HTTP error status throws
        // IOException from getText.
        val json = JSONObject(http.getText(apiUrl(source, "get_short_epg", "stream_id" to streamId, "limit" to "$limit")))
        return json.optJSONArray("epg_listings")?.objects().orEmpty().map {
            // Title and description are decoded from base64, and b64 returns the raw text when
            // decoding fails. Timestamps are in seconds, so 1000 becomes 1,000,000 ms, and a
            // missing timestamp becomes 0.
            XtEpgEntry(b64(it.str("title").orEmpty()), it.str("description")?.let(::b64), it.optLong("start_timestamp") * 1000, it.optLong("stop_timestamp") * 1000)
        }
    }

    suspend fun seriesEpisodes(source: SourceEntity, seriesId: String): List<XtEpisode> {
        // A reply without an episodes object gives an empty list.
        val eps = JSONObject(http.getText(apiUrl(source, "get_series_info", "series_id" to seriesId))).optJSONObject("episodes")
            ?: return emptyList()
        // episodes maps each key to an array of episodes, and all arrays are flattened into one
        // list. An episode without an id throws.
        return eps.keys().asSequence().flatMap { eps.getJSONArray(it).objects() }.map { e ->
            val info = e.optJSONObject("info") ?: JSONObject()
            val id = e.getString("id")
            XtEpisode(
                id, e.optInt("season"), e.optInt("episode_num"), e.str("title") ?: "",
                streamUrl(source, "series", id, e.str("container_extension") ?: "mp4"),
                info.str("plot"), info.optInt("duration_secs").takeIf { it > 0 }, info.str("movie_image"),
            )
        }.toList()
    }

    private fun b64(s: String) = runCatching { String(Base64.getDecoder().decode(s)) }.getOrDefault(s)
}

/** Null for a missing, JSON null or blank value. */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Throws JSONException if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/** GET [url] as text; an HTTP error status throws IOException, and cancelling the coroutine cancels the call. */
internal suspend fun OkHttpClient.getText(url: String): String = suspendCancellableCoroutine { cont ->
    val call = newCall(Request.Builder().url(url).build())
    // Cancelling the coroutine cancels the OkHttp call. A resume that arrives after cancellation
    // is ignored by the continuation.
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        // use closes the response on every path, and a non-2xx status becomes an IOException
        // naming the code and host. runCatching turns either outcome into the Result the coroutine
        // resumes with.
        override fun onResponse(call: Call, response: Response) = cont.resumeWith(runCatching {
            response.use { if (it.isSuccessful) it.body!!.string() else throw IOException("HTTP ${it.code} from ${it.request.url.host}") }
        })
    })
}
