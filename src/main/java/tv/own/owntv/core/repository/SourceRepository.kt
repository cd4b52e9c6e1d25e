/*
 * Adds playlist sources and refreshes their catalogue. sync builds a Catalogue on the IO
 * dispatcher, from the Xtream API or from an M3U file, reporting ImportStage steps along the way.
 * store then rewrites that source's categories, channels, movies and series. Categories go first,
 * because the row builders need the map from remote to local category id. For each table, the old
 * remoteId-to-id pairs are read before the table is cleared.
 */
package tv.own.owntv.core.repository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.M3uParser
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.core.xtream.getText
import tv.own.owntv.core.xtream.objects
import tv.own.owntv.core.xtream.str

/**
 * Playlist sources and their sync. A sync downloads the whole catalogue first, then replaces the source's rows;
 * rows whose provider id was there before keep their local id (favorites, progress and layouts point at it).
 */
class SourceRepository(
    private val http: OkHttpClient,
    private val xtream: XtreamClient,
    private val sourceDao: SourceDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
) {
    /**
     * The credentials are stored with the source.
     */
    suspend fun addXtreamSource(profileId: Long, name: String, url: String, username: String, password: String): SourceEntity =
        add(SourceEntity(profileId = profileId, name = name, type = SourceType.XTREAM, url = url, username = username, password = password))

    suspend fun addM3uSource(profileId: Long, name: String, url: String): SourceEntity =
        add(SourceEntity(profileId = profileId, name = name, type = SourceType.M3U, url = url))

    /**
     * Copies the generated id into the returned entity; the argument itself still has id 0.
     */
    private suspend fun add(s: SourceEntity) = s.copy(id = sourceDao.insert(s))

    /**
     * A category as the provider lists it; for M3U, both fields are the group-title.
     */
    private class Cat(val remoteId: String, val name: String)
    /**
     * Rows are deferred as functions, so nothing is built before the categories have local ids; an
     * M3U catalogue leaves movies and series empty.
     */
    private class Catalogue(
        val cats: Map<MediaType, List<Cat>>,
        /** Built once local category ids are known (remote category id -> local id). */
        val channels: ((String?) -> Long?) -> List<ChannelEntity>,
        val movies: ((String?) -> Long?) -> List<MovieEntity> = { emptyList() },
        val series: ((String?) -> Long?) -> List<SeriesEntity> = { emptyList() },
    )

    /**
     * Reports the outcome as a result instead of throwing: cancellation becomes Cancelled, and any
     * other Exception becomes Failed with its message.
     */
    suspend fun sync(source: SourceEntity, onStage: (ImportStage) -> Unit): SyncResult = try {
        withContext(Dispatchers.IO) {
            onStage(ImportStage.Connecting())
            val c = if (source.type == SourceType.XTREAM) xtreamCatalogue(source, onStage) else m3uCatalogue(source, onStage)
            onStage(ImportStage.Finishing())
            // store runs only after the whole catalogue has downloaded, so a network or login
            // failure leaves the old rows as they were.
            store(source.id, c)
        }
        SyncResult.Success
    } catch (e: CancellationException) {
        SyncResult.Cancelled
    } catch (e: Exception) {
        SyncResult.Failed(e.message ?: e.toString())
    }

    private suspend fun xtreamCatalogue(s: SourceEntity, onStage: (ImportStage) -> Unit): Catalogue {
        // Each call fetches text from the source's API URL; a null action gives the plain URL,
        // whose answer carries user_info.
        suspend fun get(action: String?) = http.getText(xtream.apiUrl(s, action))
        val login = JSONObject(get(null)).optJSONObject("user_info")
        // auth must be 1; a missing user_info fails here too, since null is not 1.
        if (login?.optInt("auth") != 1) throw IllegalStateException("Wrong username or password")
        // One request per media type (LIVE, then MOVIE, then SERIES); a missing category_name
        // becomes "", while a missing category_id throws.
        val cats = listOf(MediaType.LIVE to "live", MediaType.MOVIE to "vod", MediaType.SERIES to "series").associate { (type, key) ->
            type to JSONArray(get("get_${key}_categories")).objects().map { Cat(it.getString("category_id"), it.str("category_name") ?: "") }
        }
        // Each stage is reported with the count of its list, right after that list is fetched.
        onStage(ImportStage.Categories(cats.values.sumOf { it.size }))
        val live = JSONArray(get("get_live_streams")).objects()
        onStage(ImportStage.Channels(live.size))
        val vod = JSONArray(get("get_vod_streams")).objects()
        onStage(ImportStage.Movies(vod.size))
        val series = JSONArray(get("get_series")).objects()
        onStage(ImportStage.Series(series.size))
        // The first backdrop_path entry, or null when it is missing or blank.
        fun JSONObject.backdrop() = optJSONArray("backdrop_path")?.optString(0)?.takeIf { it.isNotBlank() }
        // The year field, else the first four characters of releaseDate.
        fun JSONObject.year() = str("year") ?: str("releaseDate")?.take(4)
        return Catalogue(
            cats,
            channels = { catId ->
                live.mapIndexed { i, o ->
                    val id = o.getString("stream_id")
                    // num falls back to the 1-based position and sortOrder keeps the provider's
                    // order; live streams use the ts container, and catch-up is on when tv_archive
                    // is 1.
                    ChannelEntity(
                        sourceId = s.id, categoryId = catId(o.str("category_id")), name = o.str("name") ?: id,
                        logoUrl = o.str("stream_icon"), streamUrl = xtream.streamUrl(s, "live", id, "ts"),
                        epgChannelId = o.str("epg_channel_id"), number = o.optInt("num", i + 1), remoteId = id, sortOrder = i,
                        catchup = o.optInt("tv_archive") == 1, catchupDays = o.optInt("tv_archive_duration"),
                    )
                }
            },
            movies = { catId ->
                vod.map { o ->
                    val id = o.getString("stream_id")
                    // container_extension picks the file type, with mp4 when absent; a duration of
                    // 0 or a missing one, and a rating that is not a number, become null.
                    MovieEntity(
                        sourceId = s.id, categoryId = catId(o.str("category_id")), remoteId = id, name = o.str("name") ?: id,
                        streamUrl = xtream.streamUrl(s, "movie", id, o.str("container_extension") ?: "mp4"),
                        posterUrl = o.str("stream_icon"), backdropUrl = o.backdrop(), rating = o.str("rating")?.toDoubleOrNull(),
                        plot = o.str("plot"), year = o.year(), durationSecs = o.optInt("duration_secs").takeIf { it > 0 },
                    )
                }
            },
            series = { catId ->
                series.map { o ->
                    val id = o.getString("series_id")
                    // Series take their poster from cover, not from stream_icon.
                    SeriesEntity(
                        sourceId = s.id, categoryId = catId(o.str("category_id")), remoteId = id, name = o.str("name") ?: id,
                        posterUrl = o.str("cover"), backdropUrl = o.backdrop(), rating = o.str("rating")?.toDoubleOrNull(),
                        plot = o.str("plot"), year = o.year(),
                    )
                }
            },
        )
    }

    private suspend fun m3uCatalogue(s: SourceEntity, onStage: (ImportStage) -> Unit): Catalogue {
        // The URL is trimmed; the parser rejects text that is not a playlist, and sync reports
        // that as Failed.
        val entries = M3uParser.parse(http.getText(s.url.trim()))
        // Distinct non-null groups, in the order first seen, become the LIVE categories; entries
        // without a group get a null category.
        val groups = entries.mapNotNull { it.group }.distinct()
        onStage(ImportStage.Categories(groups.size))
        onStage(ImportStage.Channels(entries.size))
        // remoteId is the last URL segment without its query and extension, so
        // ".../live/u/p/123.ts?x=1" is keyed "123"; numbers run from 1 in playlist order.
        return Catalogue(mapOf(MediaType.LIVE to groups.map { Cat(it, it) }), channels = { catId ->
            entries.mapIndexed { i, e ->
                ChannelEntity(
                    sourceId = s.id, categoryId = catId(e.group), name = e.name, logoUrl = e.logo, streamUrl = e.url,
                    epgChannelId = e.tvgId, number = i + 1, remoteId = e.url.substringAfterLast('/').substringBefore('?').substringBefore('.'),
                    sortOrder = i, catchup = e.catchupDays > 0 || e.catchupSource != null, catchupDays = e.catchupDays,
                    catchupSource = e.catchupSource,
                )
            }
        })
    }

    /** Replaces the source's rows; a provider id seen before gets its old local id back (each old id used once). */
    private suspend fun store(sourceId: Long, c: Catalogue) {
        val catIds = HashMap<MediaType, Map<String, Long>>()
        for (type in listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)) {
            // The first emission of observe gives the current categories of this source and type.
            val old = ids(categoryDao.observe(listOf(sourceId), type).first().map { it.remoteId to it.id })
            // Duplicate provider ids keep their first row.
            val rows = c.cats[type].orEmpty().distinctBy { it.remoteId }
                .map { CategoryEntity(id = old.take(it.remoteId), sourceId = sourceId, type = type, remoteId = it.remoteId, name = it.name) }
            // Cleared only after the old ids were read; the rows go back in with those ids, and a
            // remoteId not seen before gets 0, so Room gives it a new id.
            categoryDao.clear(sourceId, type)
            // Pairs each remoteId with the id upsertAll returns, relying on the returned ids
            // following the order of rows.
            catIds[type] = rows.map { it.remoteId!! }.zip(categoryDao.upsertAll(rows)).toMap()
        }
        // A provider category id missing from the map gives a null categoryId; the !! holds
        // because all three types were filled above.
        fun lookup(type: MediaType): (String?) -> Long? = { catIds[type]!![it] }

        // Int.MAX_VALUE as the limit, so every channel of the source is read.
        val oldCh = ids(channelDao.allForSources(listOf(sourceId), Int.MAX_VALUE).map { it.remoteId to it.id })
        // Each old id is removed when used, so a second row with the same remoteId gets 0 and a
        // fresh id instead of a duplicate key.
        val channels = c.channels(lookup(MediaType.LIVE)).map { it.copy(id = oldCh.take(it.remoteId)) }
        // Clearing before the upsert means rows the provider no longer lists disappear.
        channelDao.clearSource(sourceId)
        channelDao.upsertAll(channels)

        val oldMv = ids(movieDao.allForSource(sourceId).map { it.remoteId to it.id })
        val movies = c.movies(lookup(MediaType.MOVIE)).map { it.copy(id = oldMv.take(it.remoteId)) }
        movieDao.clearSource(sourceId)
        movieDao.upsertAll(movies)

        val oldSe = ids(seriesDao.allForSource(sourceId).map { it.remoteId to it.id })
        val series = c.series(lookup(MediaType.SERIES)).map { it.copy(id = oldSe.take(it.remoteId)) }
        seriesDao.clearSource(sourceId)
        seriesDao.upsertAll(series)
        // Called last, once the new series rows are in place.
        seriesDao.purgeOrphanEpisodes()
    }

    /**
     * HashMap allows a null key, so rows without a remoteId share one entry; when several old rows
     * share a key, the last one's id wins.
     */
    private fun ids(rows: List<Pair<String?, Long>>): MutableMap<String?, Long> = rows.toMap(HashMap())

    /**
     * Example: for old {"7" → 12}, take("7") gives 12 and removes it, and a second take("7") gives
     * 0.
     */
    private fun MutableMap<String?, Long>.take(remoteId: String?): Long = remove(remoteId) ?: 0
}
