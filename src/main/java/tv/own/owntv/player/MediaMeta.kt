package tv.own.owntv.player

/** What the player shows about the item it plays. */
data class MediaMeta(
    val title: String? = null,
    val subtitle: String? = null,
    val year: String? = null,
    val logoUrl: String? = null,
)
