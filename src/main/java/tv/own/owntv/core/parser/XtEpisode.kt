package tv.own.owntv.core.parser

/** One episode of an Xtream get_series_info answer, with its built stream URL. */
data class XtEpisode(
    val id: String,
    val season: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
    val plot: String?,
    val durationSecs: Int?,
    val imageUrl: String?,
)
