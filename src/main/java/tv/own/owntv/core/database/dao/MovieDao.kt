/*
 * Room queries over movies and their links to favorites and playback_progress rows tagged 'MOVIE'.
 * They provide flows of counts, paging sources for rails, and bulk upsert and clear for source
 * syncs. Every paging query shares one ORDER BY pattern: with alpha false, the CASE gives NULL for
 * every row, so order falls to the second key.
 */
package tv.own.owntv.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.MapColumn
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.MovieEntity

@Dao
interface MovieDao {
    @Query("SELECT COUNT(*) FROM movies WHERE sourceId IN (:sourceIds)")
    fun countAll(sourceIds: List<Long>): Flow<Int>

    /** MOVIE rows only: ChannelDao.countFavorites counts the live ones. */
    @Query("SELECT COUNT(*) FROM favorites WHERE profileId = :profileId AND mediaType = 'MOVIE'")
    fun countFavorites(profileId: Long): Flow<Int>

    /** Movies with saved playback progress, latest first. */
    @Query("""
        SELECT m.* FROM movies m
        INNER JOIN playback_progress p ON p.itemId = m.id AND p.mediaType = 'MOVIE'
        WHERE p.profileId = :profileId
        ORDER BY p.updatedAt DESC
        LIMIT :limit
    """)
    /**
     * limit caps the rows; for example, 10 gives the ten movies whose progress changed most
     * recently.
     */
    fun recentlyWatched(profileId: Long, limit: Int): Flow<List<MovieEntity>>

    /**
     * Returns null when no row of that source has this remote id.
     */
    @Query("SELECT * FROM movies WHERE sourceId = :sourceId AND remoteId = :remoteId")
    suspend fun findByRemote(sourceId: Long, remoteId: String): MovieEntity?

    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun getById(id: Long): MovieEntity?

    @Query("SELECT categoryId, COUNT(*) AS n FROM movies WHERE sourceId IN (:sourceIds) AND categoryId IS NOT NULL GROUP BY categoryId")
    fun categoryCounts(sourceIds: List<Long>): Flow<Map<@MapColumn("categoryId") Long, @MapColumn("n") Int>>

    // Rail pages: a null query lists all; alpha sorts A-Z, otherwise playlist (import) order.
    /** All of [sourceIds] (null [categoryId]) or one category. */
    @Query("""
        SELECT * FROM movies
        WHERE sourceId IN (:sourceIds) AND (:categoryId IS NULL OR categoryId = :categoryId)
          AND (:query IS NULL OR name LIKE '%' || :query || '%')
        ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, id
    """)
    /**
     * With alpha true, rows sort by name case-insensitively, with id breaking ties; otherwise by
     * id. A query "max" matches any name containing it, and SQLite's LIKE ignores case for ASCII
     * letters.
     */
    fun paging(sourceIds: List<Long>, categoryId: Long?, query: String?, alpha: Boolean): PagingSource<Int, MovieEntity>

    @Query("""
        SELECT m.* FROM movies m
        INNER JOIN favorites f ON f.itemId = m.id AND f.mediaType = 'MOVIE' AND f.profileId = :profileId
        WHERE :query IS NULL OR m.name LIKE '%' || :query || '%'
        ORDER BY CASE WHEN :alpha THEN m.name END COLLATE NOCASE, m.id
    """)
    /**
     * The inner join drops favorites rows whose movie no longer exists.
     */
    fun pagingFavorites(profileId: Long, query: String?, alpha: Boolean): PagingSource<Int, MovieEntity>

    /** Latest watched first unless A-Z. */
    @Query("""
        SELECT m.* FROM movies m
        INNER JOIN playback_progress p ON p.itemId = m.id AND p.mediaType = 'MOVIE' AND p.profileId = :profileId
        WHERE :query IS NULL OR m.name LIKE '%' || :query || '%'
        ORDER BY CASE WHEN :alpha THEN m.name END COLLATE NOCASE, p.updatedAt DESC
    """)
    /**
     * With alpha false, the most recently updated progress comes first; under A-Z, recency breaks
     * ties between equal names.
     */
    fun pagingHistory(profileId: Long, query: String?, alpha: Boolean): PagingSource<Int, MovieEntity>

    /** A favorite folder's movies. */
    @Query("""
        SELECT * FROM movies
        WHERE id IN (:ids) AND (:query IS NULL OR name LIKE '%' || :query || '%')
        ORDER BY CASE WHEN :alpha THEN name END COLLATE NOCASE, id
    """)
    /**
     * An empty ids list matches no rows.
     */
    fun pagingByIds(ids: List<Long>, query: String?, alpha: Boolean): PagingSource<Int, MovieEntity>

    @Query("SELECT COUNT(*) FROM movies WHERE sourceId IN (:sourceIds) AND (:categoryId IS NULL OR categoryId = :categoryId)")
    fun count(sourceIds: List<Long>, categoryId: Long?): Flow<Int>

    /**
     * Unlike countFavorites, this counts only favorites that still join to an existing movie, so
     * the two totals can differ after a sync removes movies.
     */
    @Query("SELECT COUNT(*) FROM movies m INNER JOIN favorites f ON f.itemId = m.id AND f.mediaType = 'MOVIE' AND f.profileId = :profileId")
    fun countFavoriteMovies(profileId: Long): Flow<Int>

    /**
     * Counts movies with a progress row for this profile, matching the rows pagingHistory can
     * return.
     */
    @Query("SELECT COUNT(*) FROM movies m INNER JOIN playback_progress p ON p.itemId = m.id AND p.mediaType = 'MOVIE' AND p.profileId = :profileId")
    fun countHistory(profileId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM movies WHERE id IN (:ids)")
    fun countByIds(ids: List<Long>): Flow<Int>

    @Query("SELECT * FROM movies WHERE sourceId = :sourceId")
    suspend fun allForSource(sourceId: Long): List<MovieEntity>

    /**
     * REPLACE deletes and reinserts a movie whose primary key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(movies: List<MovieEntity>)

    @Query("DELETE FROM movies WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: Long)
}
