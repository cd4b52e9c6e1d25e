package tv.own.owntv.core.parser

/** Extended M3U (#EXTINF with tvg-* , group-title and catch-up attributes) to entries; other tags are skipped. */
object M3uParser {
    data class Entry(
        val name: String,
        val url: String,
        val tvgId: String?,
        val logo: String?,
        /** group-title; null when missing or blank. */
        val group: String?,
        val catchupDays: Int,
        val catchupSource: String?,
    )

    private val attr = Regex("""([\w-]+)=("([^"]*)"|'([^']*)'|[^\s,"']+)""")

    fun parse(text: String): List<Entry> {
        // A playlist opens with #EXTM3U (or, headerless, #EXTINF): an error page or JSON answered with 200 is no playlist.
        require(text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXT", ignoreCase = true)) { "Not an M3U playlist" }
        val out = ArrayList<Entry>()
        var info: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.isEmpty() || line.startsWith("#") -> Unit
                else -> {
                    out += entry(info ?: "", line)
                    info = null
                }
            }
        }
        return out
    }

    private fun entry(info: String, url: String): Entry {
        // The title follows the first comma outside quotes; attributes may hold spaces and commas.
        var quote: Char? = null
        var cut = -1
        for ((i, ch) in info.withIndex()) {
            if (quote != null) { if (ch == quote) quote = null } else if (ch == '"' || ch == '\'') quote = ch else if (ch == ',') { cut = i; break }
        }
        val head = if (cut < 0) info else info.substring(0, cut)
        val a = attr.findAll(head).associate { m ->
            m.groupValues[1].lowercase() to (m.groups[3] ?: m.groups[4] ?: m.groups[2])!!.value.trim()
        }
        fun v(k: String) = a[k]?.takeIf { it.isNotEmpty() }
        val title = if (cut < 0) "" else info.substring(cut + 1).trim()
        return Entry(
            name = title.ifEmpty { v("tvg-name") ?: url },
            url = url,
            tvgId = v("tvg-id"),
            logo = v("tvg-logo"),
            group = v("group-title"),
            catchupDays = (v("catchup-days") ?: v("tvg-rec"))?.toIntOrNull() ?: if (v("catchup") != null) 1 else 0,
            catchupSource = v("catchup-source"),
        )
    }
}
