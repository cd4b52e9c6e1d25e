package tv.own.owntv.core.content

/**
 * Content refs are encoded as `xc-<token>-<remoteId>`. remoteId is opaque and may contain '-',
 * so parsing splits only at the first dash after the token.
 *
 * Type → token: vod/movie→vod, episode/ep→ep, series→series, live→live.
 */
object WebStreamId {
    fun encode(type: String, remoteId: String) = "xc-${tokenFor(type)}-$remoteId"

    /**
     * Unknown types pass through lowercased and become their own token.
     */
    private fun tokenFor(type: String) = when (type.lowercase()) {
        "vod", "movie" -> "vod"
        "episode", "ep" -> "ep"
        "series" -> "series"
        "live" -> "live"
        else -> type.lowercase()
    }

    data class Parsed(val token: String, val remoteId: String)

    fun parse(webId: String): Parsed? {
        // Format: xc-<token>-<rawId>   (rawId may contain '-')
        val rest = webId.removePrefix("xc-")
        /**
         * A missing xc- prefix is not rejected. Example: xc-vod-12-a gives token vod and raw 12-a.
         */
        val dash = rest.indexOf('-')
        /**
         * Rejects ids with no dash or with an empty token.
         */
        if (dash <= 0) return null
        val token = rest.substring(0, dash)
        val raw = rest.substring(dash + 1)
        if (raw.isBlank()) return null
        return Parsed(token, raw)
    }
}
