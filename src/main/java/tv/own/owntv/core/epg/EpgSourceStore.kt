package tv.own.owntv.core.epg

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * XMLTV guides the app imports. Programmes of a guide are stored under its [EpgSource.id];
 * a playlist source's own guide (Xtream xmltv.php, M3U url-tvg) uses the source's id.
 */
class EpgSourceStore(context: Context) {

    data class EpgSource(val id: Long, val name: String, val url: String)

    private val prefs = context.getSharedPreferences("owntv_epg_sources", Context.MODE_PRIVATE)

    fun getAll(): List<EpgSource> {
        val a = JSONArray(prefs.getString("all", null) ?: "[]")
        return (0 until a.length()).map { a.getJSONObject(it).let { o -> EpgSource(o.getLong("id"), o.optString("name"), o.getString("url")) } }
    }

    /** Adds or replaces the entry with [source]'s id. */
    fun put(source: EpgSource) {
        val all = getAll().filter { it.id != source.id } + source
        val a = JSONArray()
        all.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url)) }
        prefs.edit().putString("all", a.toString()).apply()
    }
}
