/*
 * Fetches one XMLTV document and stores it as a guide. import downloads it on the IO dispatcher,
 * and parse walks the pull-parser events once, collecting channel and programme rows.
 * epgDao.replaceGuide then stores them under the guide id. Programme times become epoch
 * milliseconds in UTC, and the whole guide stays in memory until it is written.
 */
package tv.own.owntv.core.epg

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/**
 * Downloads an XMLTV guide (plain or gzip) and replaces the epg channels and programmes stored
 * under a guide id. Channel ids become guide keys the way channels' xmlTvKey and CatchupProgrammes
 * hold them: trimmed and lowercased.
 */
class XmlTvImport(private val http: OkHttpClient, private val epgDao: EpgDao) {

    data class Stats(val channels: Int, val programmes: Int)

    /**
     * Throws IOException on an HTTP error and lets parser exceptions out; the database is written
     * only after parsing has finished.
     */
    suspend fun import(guideId: Long, url: String): Stats = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for the guide")
            val (channels, programmes) = parse(guideId, resp.body!!.byteStream())
            epgDao.replaceGuide(guideId, channels, programmes)
            Stats(channels.size, programmes.size)
        }
    }

    private fun parse(guideId: Long, raw: InputStream): Pair<List<EpgChannelEntity>, List<EpgProgrammeEntity>> {
        // mark(2) allows reset after the first two bytes have been read.
        val input = BufferedInputStream(raw).apply { mark(2) }
        // 0x1f 0x8b is the gzip signature; a stream shorter than two bytes reads -1 and is treated
        // as plain.
        val gz = input.read() == 0x1f && input.read() == 0x8b
        input.reset()
        val p = XmlPullParserFactory.newInstance().newPullParser()
        // A null encoding lets the parser take the encoding from the XML declaration.
        p.setInput(if (gz) GZIPInputStream(input) else input, null)
        // Keyed by lowercase id: a channel listed twice keeps the later row, in the position of
        // the first.
        val channels = LinkedHashMap<String, EpgChannelEntity>()
        val programmes = ArrayList<EpgProgrammeEntity>()
        // Programmes that ended over a week ago are of no use to the guide or catch-up.
        val cutoff = System.currentTimeMillis() - 7 * 86_400_000L
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter; child() consumes what is inside channel and programme, so
            // this loop meets only the top-level elements.
            if (p.eventType != XmlPullParser.START_TAG) continue
            when (p.name) {
                "channel" -> {
                    // Trimmed and lowercased to match the keys the programme rows use; a channel
                    // without an id is skipped, but only after its children have been read.
                    val id = p.getAttributeValue(null, "id")?.trim()?.lowercase()?.ifEmpty { null }
                    val name = child(p, "channel")["display-name"]
                    if (id != null) channels[id] = EpgChannelEntity(sourceId = guideId, epgChannelId = id, displayName = name)
                }
                "programme" -> {
                    val key = p.getAttributeValue(null, "channel")?.trim()?.lowercase()?.ifEmpty { null }
                    val start = time(p.getAttributeValue(null, "start"))
                    val stop = time(p.getAttributeValue(null, "stop"))
                    // Read before the skip check, so that a skipped programme's inner tags are
                    // consumed too and never reach the main loop.
                    val texts = child(p, "programme")
                    // Drops programmes with no channel or with unparsable times, and those that
                    // stopped before the cutoff.
                    if (key == null || start == null || stop == null || stop < cutoff) continue
                    programmes += EpgProgrammeEntity(
                        sourceId = guideId, channelId = key, startMs = start, stopMs = stop,
                        title = texts["title"].orEmpty(), description = texts["desc"],
                    )
                }
            }
        }
        return channels.values.toList() to programmes
    }

    /**
     * Child elements that child() keeps; any other element inside channel or programme is passed
     * over.
     */
    private val texts = setOf("display-name", "title", "desc")

    /** Text of the first display-name, title and desc inside [tag], read up to its end. */
    private fun child(p: XmlPullParser, tag: String): Map<String, String> {
        val out = HashMap<String, String>()
        // Advances until the closing tag of [tag], which leaves the parser on that END_TAG.
        while (!(p.next() == XmlPullParser.END_TAG && p.name == tag)) {
            val n = p.name
            // nextText moves to the element's end tag; only the first element of each name is
            // kept, such as the first of several display-names.
            if (p.eventType == XmlPullParser.START_TAG && n in texts && n !in out) out[n] = p.nextText().trim()
        }
        return out
    }

    /** `20240101120000 +0100` (offset optional, UTC by default). */
    private fun time(s: String?): Long? {
        val t = s?.trim() ?: return null
        // The first 14 characters must be digits (yyyyMMddHHmmss); anything shorter gives null.
        if (t.length < 14 || !t.substring(0, 14).all(Char::isDigit)) return null
        fun n(a: Int, b: Int) = t.substring(a, b).toInt()
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear drops the current time's milliseconds and the other fields that getInstance filled
        // in.
        c.clear()
        // Calendar months start at zero, hence the minus one.
        c.set(n(0, 4), n(4, 6) - 1, n(6, 8), n(8, 10), n(10, 12), n(12, 14))
        val off = t.substring(14).trim()
        // A ±HHMM offset is turned into minutes, then milliseconds: "+0100" gives 60 minutes,
        // which is 3,600,000 ms.
        val ms = if (off.length >= 5 && (off[0] == '+' || off[0] == '-')) {
            (if (off[0] == '-') -1 else 1) * (off.substring(1, 3).toInt() * 60 + off.substring(3, 5).toInt()) * 60_000L
        } else 0L
        // Local time minus the offset gives UTC: 12:00:00 at +0100 becomes 11:00 UTC.
        return c.timeInMillis - ms
    }
}
