package tv.own.owntv.core.epg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.xtream.XtreamClient

/** Catch-up (archive) URL of a past programme: Xtream timeshift, or the M3U channel's catchup-source template. */
object CatchupUrl {
    private val placeholder = Regex("""\{([a-zA-Z]+)(?::(\d+))?\}|\$\{([a-z]+)\}""")

    fun forSource(ch: ChannelEntity, programme: EpgProgrammeEntity, source: SourceEntity, tz: TimeZone, xtream: XtreamClient): String? {
        val durationSec = ((programme.stopMs - programme.startMs) / 1000).coerceAtLeast(60)
        if (source.type == SourceType.XTREAM) {
            val streamId = ch.remoteId ?: return null
            return xtream.timeshiftUrl(source, streamId, programme.startMs, ((durationSec + 59) / 60).toInt(), tz)
        }
        val template = ch.catchupSource?.takeIf { it.isNotBlank() } ?: return null
        // A template that is not a full URL is appended to the stream URL (catchup="append").
        val url = if (template.contains("://")) template else ch.streamUrl + template
        val start = Date(programme.startMs)
        fun fmt(p: String) = SimpleDateFormat(p, Locale.US).apply { timeZone = tz }.format(start)
        // Kodi-style placeholders: {utc} {utcend} {lutc} {duration[:divisor]} {Y} {m} {d} {H} {M} {S}, and ${start} ${end} ${now}.
        return placeholder.replace(url) { m ->
            val divisor = m.groupValues[2].toLongOrNull() ?: 1
            when (m.groupValues[1].ifEmpty { m.groupValues[3] }) {
                "utc", "start" -> "${programme.startMs / 1000}"
                "utcend", "end" -> "${programme.stopMs / 1000}"
                "lutc", "now", "timestamp" -> "${System.currentTimeMillis() / 1000}"
                "duration" -> "${durationSec / divisor}"
                "offset" -> "${(System.currentTimeMillis() / 1000 - programme.startMs / 1000) / divisor}"
                "Y" -> fmt("yyyy")
                "m" -> fmt("MM")
                "d" -> fmt("dd")
                "H" -> fmt("HH")
                "M" -> fmt("mm")
                "S" -> fmt("ss")
                else -> m.value
            }
        }
    }
}
