/*
 * Room queries over series and their episodes, shaped like the movie queries except for history.
 * Series history comes from episodes: a playback_progress row tagged 'EPISODE' is joined through
 * its episode to the series. Paging sources follow the same alpha and query rules, and counts are
 * flows. Because clearSource deletes only series rows, purgeOrphanEpisodes removes the episodes
 * that are left behind.
 */
package tv.own.owntv.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity

@Dao
interface SeriesDao {
    /**
     * Counts every series of the given sources, whatever their category.
     */
    @Query("SELECT COUNT(*) FROM series WHERE sourceId IN (:sourceIds)")
    fun countAll(sourceIds: List<Long>): Flow<Int>

    /** SERIES rows only: ChannelDao.countFavorites counts the live ones. */
    @Query("SELECT COUNT(*) FROM favorites WHERE profileId = :profileId AND mediaType = 'SERIES'")
    fun countFavorites(profileId: Long): Flow<Int>

    /**
     * Returns null when no row of that source has this remote id.
     */
    @Query("SELECT * FROM series WHERE sourceId = :sourceId AND remoteId = :remoteId")
    suspend fun findSeriesByRemote(sourceId: Long, remoteId: String): SeriesEntity?

    @Query("SELECT * FROM series WHERE id = :id")
    suspend fun getById(id: Long): SeriesEntity?

    @Query("SELECT categoryId, COUNT(*) AS count FROM series WHERE sourceId IN (:sourceIds) AND categoryId IS NOT NULL GROUP BY categoryId")
    fun categoryCounts(sourceIds: List<Long>): Flow<List<CategoryCount>>

    /**
     * The query has no ORDER BY, so the order of episodes is not fixed.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId")
    fun episodesBySeries(seriesId: Long): Flow<List<EpisodeEntity>>

    /** Fetched episodes; a series' episodes keep their ids across fetches when the caller passes them. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEpisodes(episodes: List<EpisodeEntity>)

    // Rail pages: a null query lists all; alpha sorts A-Z, otherwise playlist (import) order.
    /** All of [sourceIds] (null [categoryId]) or one category. */
    @Query("""
        SELECT * FROM series
        WHERE sourceId IN (:sourceIds) AND (:categoryId IS NULL OR categoryId = :categoryId)
          AND (:query IS NULL OR name LIKE '%' || :query || '%')
        ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, id
    """)
    /**
     * With alpha true, rows sort by name case-insensitively, with id breaking ties; otherwise by
     * id, which is import order.
     */
    fun paging(sourceIds: List<Long>, categoryId: Long?, query: String?, alpha: Boolean): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT s.* FROM series s
        INNER JOIN favorites f ON f.itemId = s.id AND f.mediaType = 'SERIES' AND f.profileId = :profileId
        WHERE :query IS NULL OR s.name LIKE '%' || :query || '%'
        ORDER BY CASE WHEN :alpha THEN s.name END COLLATE NOCASE, s.id
    """)
    /**
     * The inner join drops favorites rows whose series no longer exists.
     */
    fun pagingFavorites(profileId: Long, query: String?, alpha: Boolean): PagingSource<Int, SeriesEntity>

    /** Series with a watched episode, latest first unless A-Z. */
    @Query("""
        SELECT s.* FROM series s
        INNER JOIN (SELECT e.seriesId AS sid, MAX(p.updatedAt) AS at FROM playback_progress p
                    INNER JOIN episodes e ON e.id = p.itemId
                    WHERE p.mediaType = 'EPISODE' AND p.profileId = :profileId GROUP BY e.seriesId) h ON h.sid = s.id
        WHERE :query IS NULL OR s.name LIKE '%' || :query || '%'
        ORDER BY CASE WHEN :alpha THEN s.name END COLLATE NOCASE, h.at DESC
    """)
    /**
     * The subquery gives one row per series, holding its newest episode progress, so each series
     * appears once. A series with episodes watched at 100 and 250 gets h.at 250, and lists after
     * one watched at 300.
     */
    fun pagingHistory(profileId: Long, query: String?, alpha: Boolean): PagingSource<Int, SeriesEntity>

    /** A favorite folder's series. */
    @Query("""
        SELECT * FROM series
        WHERE id IN (:ids) AND (:query IS NULL OR name LIKE '%' || :query || '%')
        ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, id
    """)
    /**
     * An empty ids list matches no rows.
     */
    fun pagingByIds(ids: List<Long>, query: String?, alpha: Boolean): PagingSource<Int, SeriesEntity>

    @Query("SELECT COUNT(*) FROM series WHERE sourceId IN (:sourceIds) AND (:categoryId IS NULL OR categoryId = :categoryId)")
    fun count(sourceIds: List<Long>, categoryId: Long?): Flow<Int>

    /**
     * Unlike countFavorites, this counts only favorites whose series row still exists.
     */
    @Query("SELECT COUNT(*) FROM series s INNER JOIN favorites f ON f.itemId = s.id AND f.mediaType = 'SERIES' AND f.profileId = :profileId")
    fun countFavoriteSeries(profileId: Long): Flow<Int>

    @Query("""
        SELECT COUNT(DISTINCT e.seriesId) FROM playback_progress p INNER JOIN episodes e ON e.id = p.itemId
        WHERE p.mediaType = 'EPISODE' AND p.profileId = :profileId
    """)
    /**
     * Counts each series with any watched episode once. It does not join series, so progress on
     * episodes whose series row is gone still counts here but not in pagingHistory.
     */
    fun countHistory(profileId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM series WHERE id IN (:ids)")
    fun countByIds(ids: List<Long>): Flow<Int>

    @Query("SELECT * FROM series WHERE sourceId = :sourceId")
    suspend fun allForSource(sourceId: Long): List<SeriesEntity>

    /**
     * REPLACE deletes and reinserts a series whose primary key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(series: List<SeriesEntity>)

    /**
     * Deletes from series only; purgeOrphanEpisodes then clears their episodes.
     */
    @Query("DELETE FROM series WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: Long)

    /** Episodes whose series is gone (after a sync dropped it). */
    @Query("DELETE FROM episodes WHERE seriesId NOT IN (SELECT id FROM series)")
    suspend fun purgeOrphanEpisodes()
}
