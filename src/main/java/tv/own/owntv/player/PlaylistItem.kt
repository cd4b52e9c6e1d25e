package tv.own.owntv.player

/** One playlist entry: the url to play and its display metadata. */
data class PlaylistItem(
    val url: String,
    val meta: MediaMeta = MediaMeta(),
)
