/*
 * Wraps the account service's JSON-over-HTTP API in suspend functions that return the app's
 * session, account, playlist, notification, history and profile types. Every public method goes
 * through the private call, which joins baseUrl and a path, adds the bearer header when a session
 * is given, runs the blocking OkHttp request on the IO dispatcher and returns the body, null on
 * 404, or throws an IOException carrying the service's error text. signIn comes first: the
 * ZeeSession it returns holds the access token that the other calls send. Only signIn wraps
 * failures in a Result. The other methods let IOException and JSON exceptions reach the caller.
 */
package tv.own.owntv.core.auth

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.xtream.objects

/**
 * Built by signIn. accessToken becomes the bearer on later calls. When the response omits them,
 * refreshToken reads as an empty string and email falls back to the address that was typed.
 */
data class ZeeSession(val accessToken: String, val refreshToken: String, val userId: String, val email: String)

/**
 * The account's copy of the user's profile, as parsed by fetchProfile. Every list in it is empty
 * when the service leaves the field out.
 */
data class RemoteProfile(
    val favorites: List<String>,
    /** MediaType.name -> category names in order. */
    val categoryOrder: Map<String, List<String>>,
    val hiddenCategories: List<String>,
    val folders: List<RemoteFavoriteFolder>,
)

/**
 * Client of the account service. Every call but signIn sends `Authorization: Bearer <accessToken>`:
 * POST /auth/sign-in {email,password} -> {access_token,refresh_token,user_id,email};
 * GET /account -> {has_access,plan_name,expires_at}; GET /playlist -> {name,type,url,username,password} (404: none);
 * GET /notifications -> [{id,title,message,type,is_read,link,created_at}]; POST /notifications/{id}/read;
 * POST /favorites {id,add}; GET /history -> [{web_stream_id,position_secs,duration_secs,updated_at}];
 * GET /profile -> {favorites,category_order,hidden_categories,folders:[{id,name,content_ids}]}.
 * Errors come as {"error": message}. An unreachable service throws [IOException] with [NO_CONNECTION].
 */
class SupabaseAuth(private val http: OkHttpClient, private val baseUrl: String) {

    /**
     * Built from GET /account. A missing has_access reads as false, and a missing or JSON-null
     * plan or expiry reads as null.
     */
    data class Account(val hasAccess: Boolean, val planName: String?, val expiresAt: String?)

    /**
     * One entry of the account's watch history. Each number is 0 when its field is missing.
     */
    data class RemoteVodEntry(val webStreamId: String, val positionSecs: Long, val durationSecs: Long, val updatedAtMillis: Long)

    /**
     * runCatching turns every failure into a failed Result: transport errors, HTTP error statuses,
     * a 404 (through the !! below) and missing required fields. The email is trimmed, but the
     * password is sent exactly as typed.
     */
    suspend fun signIn(email: String, password: String): Result<ZeeSession> = runCatching {
        /**
         * A null session means no Authorization header is added to this request.
         */
        val o = JSONObject(call("POST", "/auth/sign-in", null, JSONObject().put("email", email.trim()).put("password", password))!!)
        ZeeSession(o.getString("access_token"), o.optString("refresh_token"), o.getString("user_id"), o.optString("email", email))
    }

    /**
     * Unlike signIn, this throws instead of returning a Result. A 404 makes the !! throw.
     */
    suspend fun fetchAccount(session: ZeeSession): Account {
        val o = JSONObject(call("GET", "/account", session)!!)
        // opt(...) as? String maps both a missing key and JSON null (JSONObject.NULL, which is not
        // a String) to null, rather than to the text that optString would return.
        return Account(o.optBoolean("has_access"), o.opt("plan_name") as? String, o.opt("expires_at") as? String)
    }

    /**
     * Returns null when the service answers 404, meaning no playlist is set. name, type and url
     * are required; the credentials are optional.
     */
    suspend fun activePlaylist(session: ZeeSession): RemotePlaylist? = call("GET", "/playlist", session)?.let {
        val o = JSONObject(it)
        RemotePlaylist(o.getString("name"), o.getString("type"), o.getString("url"), o.opt("username") as? String, o.opt("password") as? String)
    }

    /**
     * A 404 gives a null body, so the chain ends in orEmpty and returns an empty list.
     */
    suspend fun notifications(session: ZeeSession): List<RemoteNotification> =
        call("GET", "/notifications", session)?.let(::JSONArray)?.objects().orEmpty().map {
            // Only id is required. Other text fields become empty strings when absent, and link
            // becomes null.
            RemoteNotification(it.getString("id"), it.optString("title"), it.optString("message"), it.optString("type"),
                it.optBoolean("is_read"), it.opt("link") as? String, it.optString("created_at"))
        }

    /**
     * Sends an empty JSON object so the POST has a body. A 404 result is dropped, so marking an
     * unknown id does not throw.
     */
    suspend fun markNotificationRead(session: ZeeSession, id: String) {
        call("POST", "/notifications/$id/read", session, JSONObject())
    }

    /**
     * Sends the id together with the add flag. The response body is ignored, and a 404 does not
     * throw.
     */
    suspend fun setFavorite(session: ZeeSession, globalId: String, add: Boolean) {
        call("POST", "/favorites", session, JSONObject().put("id", globalId).put("add", add))
    }

    suspend fun fetchVodHistory(session: ZeeSession): List<RemoteVodEntry> =
        call("GET", "/history", session)?.let(::JSONArray)?.objects().orEmpty().map {
            // web_stream_id is required; the three numbers read as 0 when missing.
            RemoteVodEntry(it.getString("web_stream_id"), it.optLong("position_secs"), it.optLong("duration_secs"), it.optLong("updated_at"))
        }

    /**
     * Returns null when there is no session or the service answers 404, and does so before any
     * parsing.
     */
    suspend fun fetchProfile(session: ZeeSession?): RemoteProfile? {
        val o = JSONObject(call("GET", "/profile", session ?: return null) ?: return null)
        // Each key of category_order becomes one map entry. For example,
        // {"MOVIE":["Drama","Kids"]} gives MOVIE -> [Drama, Kids]. A missing object gives an empty
        // map.
        val order = o.optJSONObject("category_order") ?: JSONObject()
        return RemoteProfile(
            favorites = strings(o.optJSONArray("favorites")),
            categoryOrder = order.keys().asSequence().associateWith { strings(order.optJSONArray(it)) },
            hiddenCategories = strings(o.optJSONArray("hidden_categories")),
            folders = o.optJSONArray("folders")?.objects().orEmpty().map {
                // A folder's id is required. Its name defaults to an empty string and its content
                // ids to an empty list.
                RemoteFavoriteFolder(it.getString("id"), it.optString("name"), strings(it.optJSONArray("content_ids")))
            },
        )
    }

    /**
     * A null array gives size 0, so the !! inside the initializer never runs in that case.
     */
    private fun strings(a: JSONArray?): List<String> = List(a?.length() ?: 0) { a!!.getString(it) }

    /** The response body, or null on 404. */
    private suspend fun call(method: String, path: String, session: ZeeSession?, body: JSONObject? = null): String? =
        withContext(Dispatchers.IO) {
            // Only the url() call sits inside this try; the builder chain continues on its result
            // after the catch. url() throws IllegalArgumentException for an unparsable address.
            // trimEnd keeps a base ending in '/' from producing '//' before the path.
            val request = try {
                Request.Builder().url(baseUrl.trimEnd('/') + path)
            } catch (e: IllegalArgumentException) { throw IOException(NO_CONNECTION, e) } // no or bad address set
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
                .apply { if (session != null) header("Authorization", "Bearer ${session.accessToken}") }
                .build()
            // Only transport failures from execute are rewrapped with NO_CONNECTION. HTTP error
            // statuses arrive as a normal response and are handled below.
            val response = try { http.newCall(request).execute() } catch (e: IOException) { throw IOException(NO_CONNECTION, e) }
            // use closes the response whichever branch runs, including the throwing one.
            response.use {
                // The body is read before the status check so that an error body can be parsed for
                // its message.
                val text = it.body?.string().orEmpty()
                // 404 is checked before isSuccessful. Any other non-2xx status throws with the
                // service's "error" text, or, when the body has none, a message such as "Account
                // service error 500".
                when {
                    it.code == 404 -> null
                    it.isSuccessful -> text
                    else -> throw IOException(runCatching { JSONObject(text).getString("error") }.getOrNull() ?: "Account service error ${it.code}")
                }
            }
        }

    companion object {
        /**
         * The IOException message for both an unparsable address and a transport failure.
         */
        const val NO_CONNECTION = "No connection to the account service. Check your network and try again."
    }
}
