package tv.own.owntv.core.parser

/** One programme of an Xtream short EPG (get_short_epg); times in epoch ms. */
data class XtEpgEntry(val title: String, val description: String?, val startMs: Long, val stopMs: Long)
