/*
 * Maps a web stream id back to a local row. The token picks the table, and "vod" and "movie" both
 * mean movies. Each source is tried in list order and the first match wins. Episode tokens,
 * unknown tokens and unparsable ids give null, as does an empty source list.
 */
package tv.own.owntv.core.content

import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.model.MediaType

class ContentResolver(
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
) {
    data class LocalRef(val mediaType: MediaType, val itemId: Long)

    /** Resolve a web stream id to one the current device knows. */
    suspend fun resolve(webId: String, sourceIds: List<Long>): LocalRef? {
        val parsed = WebStreamId.parse(webId) ?: return null
        return when (parsed.token) {
            "live" -> sourceIds.firstNotNullOfOrNull { channelDao.findByRemote(it, parsed.remoteId) }
                ?.let { c -> LocalRef(MediaType.LIVE, c.id) }
            "vod", "movie" -> sourceIds.firstNotNullOfOrNull { movieDao.findByRemote(it, parsed.remoteId) }
                ?.let { m -> LocalRef(MediaType.MOVIE, m.id) }
            "series" -> sourceIds.firstNotNullOfOrNull { seriesDao.findSeriesByRemote(it, parsed.remoteId) }
                ?.let { s -> LocalRef(MediaType.SERIES, s.id) }
            else -> null
        }
    }
}
