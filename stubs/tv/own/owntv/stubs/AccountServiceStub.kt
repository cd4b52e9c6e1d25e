/*
 * Serves canned account answers over HTTP from accounts loaded at start, which must run before
 * url, account or stop are used because the server and account list are only set there. Each
 * request is handled on the server's thread: sign-in checks the password and hands out tokens
 * built from the account id, and every other path looks up the account by its bearer token. Tests
 * and requests share each StubAccount's mutable paid flag, playlist, favorites and read
 * notifications.
 */
package tv.own.owntv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the account service that core.auth.SupabaseAuth talks to (sign-in, subscription, the account's
 * playlist, profile, VOD history, favorites, notifications). Plain JDK HTTP server on 127.0.0.1, port 0; accounts
 * come from stubs/accounts.json, where "{iptv}" in a playlist URL becomes the IPTV stand-in's base URL.
 * The subscription answer is unpaid (has_access false) unless test code sets [StubAccount.paid].
 */
class AccountServiceStub {

    class StubAccount(val json: JSONObject) {
        val id: String = json.getString("id")
        val email: String = json.getString("email")
        /** Only test code sets this. */
        @Volatile var paid = false
        /** The account's active playlist; null means none. Tests may replace it. */
        @Volatile var playlist: JSONObject? = json.optJSONObject("playlist")
        val favorites: MutableSet<String> = LinkedHashSet(json.optJSONArray("favorites").strings())
        val readNotifications: MutableSet<String> = HashSet()
    }

    private lateinit var server: HttpServer
    private lateinit var accounts: List<StubAccount>

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun account(email: String): StubAccount = accounts.first { it.email.equals(email, ignoreCase = true) }

    fun start(iptvBaseUrl: String): AccountServiceStub {
        val text = javaClass.getResourceAsStream("/accounts.json")!!.bufferedReader().readText()
        val list = JSONObject(text.replace("{iptv}", iptvBaseUrl.trimEnd('/'))).getJSONArray("accounts")
        accounts = List(list.length()) { StubAccount(list.getJSONObject(it)) }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/auth/sign-in") {
            val a = accounts.firstOrNull { it.email.equals(body.optString("email"), ignoreCase = true) }
            return if (a == null || a.json.getString("password") != body.optString("password"))
                send(ex, 401, JSONObject().put("error", "Wrong email or password"))
            else send(ex, 200, JSONObject().put("access_token", "at-${a.id}").put("refresh_token", "rt-${a.id}")
                .put("user_id", a.id).put("email", a.email))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val a = accounts.firstOrNull { "at-${it.id}" == token }
            ?: return send(ex, 401, JSONObject().put("error", "Session expired. Sign in again."))
        val profile = a.json.optJSONObject("profile") ?: JSONObject()
        when {
            path == "/account" -> send(ex, 200, JSONObject().put("has_access", a.paid)
                .put("plan_name", if (a.paid) a.json.opt("plan") else null).put("expires_at", if (a.paid) a.json.opt("expires_at") else null))
            path == "/playlist" -> a.playlist?.let { send(ex, 200, it) } ?: send(ex, 404, JSONObject().put("error", "No playlist"))
            path == "/notifications" -> send(ex, 200, JSONArray().apply {
                a.json.optJSONArray("notifications").objects().forEach {
                    put(JSONObject(it.toString()).put("is_read", it.optBoolean("is_read") || it.getString("id") in a.readNotifications))
                }
            })
            path.startsWith("/notifications/") && path.endsWith("/read") -> {
                a.readNotifications += path.removePrefix("/notifications/").removeSuffix("/read"); send(ex, 204, null)
            }
            path == "/favorites" -> {
                if (body.optBoolean("add")) a.favorites += body.getString("id") else a.favorites -= body.getString("id")
                send(ex, 204, null)
            }
            path == "/history" -> send(ex, 200, a.json.optJSONArray("history") ?: JSONArray())
            path == "/profile" -> send(ex, 200, JSONObject(profile.toString()).put("favorites", JSONArray(a.favorites)))
            else -> send(ex, 404, JSONObject().put("error", "Not found"))
        }
    }

    private fun send(ex: HttpExchange, code: Int, json: Any?) {
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}

private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.getString(it) }
private fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.getJSONObject(it) }
