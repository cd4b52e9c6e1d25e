/*
 * Room queries over the channels table that feed paged lists, counts, searches and guide lookups,
 * each scoped by source ids, one category, an id list or a profile. Paged lists return a
 * PagingSource so screens load them in pages, counts return a Flow that Room re-emits when a
 * queried table changes, and one-off lookups are suspend functions. Favorites and watch history
 * join per profile on channelId, and the guide query joins programmes on xmlTvKey. upsertAll
 * replaces rows on conflict and clearSource removes a whole source.
 */
package tv.own.owntv.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.ChannelEntity

@Dao
@Suppress("TooManyFunctions")
interface ChannelDao {

    /**
     * Ordering by categoryId keeps each category's channels together. SQLite sorts NULL first in
     * ascending order, so uncategorized channels lead the list and unnumbered channels lead their
     * category. Only name is compared case-insensitively.
     */
    @Query("""
        SELECT * FROM channels
        WHERE sourceId IN (:sourceIds)
        ORDER BY categoryId, number, name COLLATE NOCASE ASC
    """)
    fun pagingAll(sourceIds: List<Long>): PagingSource<Int, ChannelEntity>

    /** Playlist order: by source, then by the provider's own id. Unlike [pagingAll]
     *  this ignores the numeric channel number. */
    @Query("""
        SELECT * FROM channels
        WHERE sourceId IN (:sourceIds)
        ORDER BY sourceId, remoteId ASC
    """)
    fun pagingAllOriginal(sourceIds: List<Long>): PagingSource<Int, ChannelEntity>

    /**
     * Unnumbered channels come before numbered ones because NULL sorts first, and equal numbers
     * fall back to the name.
     */
    @Query("""
        SELECT * FROM channels
        WHERE categoryId = :categoryId
        ORDER BY number, name COLLATE NOCASE ASC
    """)
    fun pagingByCategory(categoryId: Long): PagingSource<Int, ChannelEntity>

    /**
     * Same filter as pagingByCategory, but sorted only by name, so channel numbers play no part.
     */
    @Query("""
        SELECT * FROM channels
        WHERE categoryId = :categoryId
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun pagingByCategoryAlpha(categoryId: Long): PagingSource<Int, ChannelEntity>

    /**
     * There is no ORDER BY, so pages follow SQLite's scan order and not the order of ids.
     */
    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    fun pagingByIds(ids: List<Long>): PagingSource<Int, ChannelEntity>

    /** Up to [limit] channels of [sourceIds]. */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) LIMIT :limit")
    suspend fun allForSources(sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    /** Up to [limit] channels of [sourceIds], in playlist order. */
    @Query("SELECT * FROM channels WHERE sourceId IN (:sourceIds) ORDER BY sourceId, remoteId ASC LIMIT :limit")
    suspend fun channelsForGuide(sourceIds: List<Long>, limit: Int): List<ChannelEntity>

    /** Channels of [sourceIds] with at least one programme overlapping [from]..[to],
     *  in playlist order. An optional case-insensitive channel-name [query] filters
     *  them; `#` also matches names starting with a digit. */
    @Query("""
        WITH b AS (
            SELECT g.channelId AS cid, MIN(g.startTime) AS fromStart
            FROM programmes g
            WHERE g.stopTime > :from AND g.startTime < :to
            GROUP BY g.channelId
        )
        SELECT c.* FROM channels c
        JOIN b ON c.xmlTvKey = b.cid
        WHERE c.sourceId IN (:sourceIds)
          AND ((:query IS NULL OR c.name LIKE '%' || :query || '%' COLLATE NOCASE)
               OR (:query = '#' AND c.name GLOB '[0-9]*'))
        ORDER BY c.sourceId, c.remoteId ASC
        LIMIT :limit
    """)
    /**
     * The CTE keeps channels that have a programme overlapping the window, meaning stopTime > from
     * and startTime < to. With a window of 20..30, a programme running 15..25 counts, while one
     * running 10..20 does not. The join is on xmlTvKey, so a channel whose key is null never
     * appears. When query is '#', the LIKE branch still runs as well, so '#' returns names such as
     * "7 News" through GLOB and also any name that contains '#'.
     */
    suspend fun channelsWithGuide(
        sourceIds: List<Long>,
        from: Long,
        to: Long,
        query: String?,
        limit: Int,
    ): List<ChannelEntity>

    /**
     * Category -4 counts distinct titles rather than rows. NULLIF turns an empty tmdbId into NULL,
     * so COALESCE falls back to 'title:' plus the name. For example, two rows with tmdbId "55" and
     * one with an empty tmdbId named "Foo" count as 2. Every other category counts rows. Rows with
     * a null categoryId are left out entirely.
     */
    @Query("""
        SELECT categoryId,
               CASE WHEN categoryId = -4 THEN COUNT(DISTINCT COALESCE(NULLIF(tmdbId, ''), 'title:' || name COLLATE NOCASE))
                    ELSE COUNT(*) END AS count
        FROM channels
        WHERE sourceId IN (:sourceIds) AND categoryId IS NOT NULL
        GROUP BY categoryId
    """)
    fun categoryCounts(sourceIds: List<Long>): Flow<List<CategoryCount>>

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds)")
    fun countAll(sourceIds: List<Long>): Flow<Int>

    /**
     * Rows with a null categoryId are always counted. For example, with excludedCategoryIds [3]
     * and rows in categories null, 3 and 5, the result is 2.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds) AND (categoryId IS NULL OR categoryId NOT IN (:excludedCategoryIds))")
    fun countAllExcluding(sourceIds: List<Long>, excludedCategoryIds: List<Long>): Flow<Int>

    /**
     * A one-shot count for a single source, unlike the Flow-based counts.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId")
    suspend fun countForSourceOnce(sourceId: Long): Int

    @Query("SELECT COUNT(*) FROM channels WHERE categoryId = :categoryId")
    fun countByCategory(categoryId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE id IN (:ids)")
    fun countByIds(ids: List<Long>): Flow<Int>

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun getById(id: Long): ChannelEntity?

    @Query("SELECT * FROM channels WHERE sourceId = :sourceId AND remoteId = :remoteId")
    suspend fun findByRemote(sourceId: Long, remoteId: String): ChannelEntity?

    /**
     * First channel in the source whose name matches [name] case-insensitively.
     * `TRIM` on both sides ignores surrounding whitespace.
     */
    @Query("""
        SELECT * FROM channels
        WHERE sourceId = :sourceId
          AND LOWER(TRIM(name)) = LOWER(TRIM(:name))
        LIMIT 1
    """)
    /**
     * SQLite's built-in LOWER folds only ASCII letters, so names with non-ASCII letters must match
     * in case.
     */
    suspend fun findByName(sourceId: Long, name: String): ChannelEntity?

    @Query("""
        SELECT * FROM channels
        WHERE sourceId IN (:sourceIds)
          AND (:query IS NULL OR name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY name COLLATE NOCASE ASC
    """)
    /**
     * A null query lists every channel of the sources. Wrapping the query in % finds the text
     * anywhere in the name.
     */
    fun searchAll(query: String?, sourceIds: List<Long>): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT * FROM channels
        WHERE sourceId IN (:sourceIds)
          AND (:query IS NULL OR name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY name COLLATE NOCASE ASC
    """)
    /**
     * Runs the same SQL as searchAll.
     */
    fun search(query: String?, sourceIds: List<Long>): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT * FROM channels
        WHERE sourceId IN (:sourceIds)
          AND (:query IS NULL OR name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY name COLLATE NOCASE ASC
        LIMIT :limit
    """)
    /**
     * The non-paged form of search, returning at most limit rows in name order.
     */
    suspend fun searchList(
        query: String?,
        sourceIds: List<Long>,
        limit: Int,
    ): List<ChannelEntity>

    @Query("""
        SELECT * FROM channels
        WHERE categoryId = :categoryId
          AND (:query IS NULL OR name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun searchInCategory(query: String?, categoryId: Long): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT * FROM channels
        WHERE id IN (:ids)
          AND (:query IS NULL OR name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY name COLLATE NOCASE ASC
    """)
    /**
     * Limits the name search to the given ids, with results sorted by name rather than by id
     * order.
     */
    fun searchInIds(query: String?, ids: List<Long>): PagingSource<Int, ChannelEntity>

    // --- Profile-scoped lists (favorites, history) ---

    @Query("""
        SELECT c.* FROM channels c
        INNER JOIN favorites f ON f.channelId = c.id
        WHERE f.profileId = :profileId AND f.isFavorite = 1
        ORDER BY c.name COLLATE NOCASE ASC
    """)
    /**
     * Only rows with isFavorite = 1 count, so a favorites row whose flag is 0 hides its channel
     * from this list.
     */
    fun pagingFavorites(profileId: Long): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT c.* FROM channels c
        INNER JOIN favorites f ON f.channelId = c.id
        WHERE f.profileId = :profileId AND f.isFavorite = 1
          AND (:query IS NULL OR c.name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY c.name COLLATE NOCASE ASC
    """)
    fun searchFavorites(query: String?, profileId: Long): PagingSource<Int, ChannelEntity>

    /**
     * Reads only the favorites table; channels are not joined here.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE profileId = :profileId AND isFavorite = 1")
    fun countFavorites(profileId: Long): Flow<Int>

    // --- History (profile-scoped) ---

    @Query("""
        SELECT c.* FROM channels c
        INNER JOIN watch_history h ON h.channelId = c.id
        WHERE h.profileId = :profileId
        ORDER BY h.lastWatchedAt DESC
    """)
    /**
     * Orders by lastWatchedAt descending, so the most recently watched channel comes first.
     */
    fun pagingHistory(profileId: Long): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT c.* FROM channels c
        INNER JOIN watch_history h ON h.channelId = c.id
        WHERE h.profileId = :profileId
          AND (:query IS NULL OR c.name LIKE '%' || :query || '%' COLLATE NOCASE)
        ORDER BY h.lastWatchedAt DESC
    """)
    fun searchHistory(query: String?, profileId: Long): PagingSource<Int, ChannelEntity>

    @Query("""
        SELECT c.* FROM channels c
        INNER JOIN watch_history h ON h.channelId = c.id
        WHERE h.profileId = :profileId
        ORDER BY h.lastWatchedAt DESC
        LIMIT :limit
    """)
    /**
     * Returns the first limit rows of pagingHistory's order as a Flow, which re-emits when
     * channels or watch_history change.
     */
    fun recentlyWatched(profileId: Long, limit: Int): Flow<List<ChannelEntity>>

    /** Logo URLs of a category's first channels, ordered by channel number; null for a channel without a logo. */
    @Query("""
        SELECT logoUrl FROM channels
        WHERE (:categoryId IS NULL AND categoryId IS NULL) OR categoryId = :categoryId
        ORDER BY COALESCE(number, 2147483647), remoteId
        LIMIT :limit
    """)
    /**
     * COALESCE sends unnumbered channels to the end by treating their number as the Int maximum,
     * and remoteId breaks ties as text. For example, numbers 5, null and 2 come out as 2, 5, then
     * the null.
     */
    suspend fun previewLogos(categoryId: Long, limit: Int): List<String?>

    // --- Catch-up ---

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId IN (:sourceIds) AND catchupDays > 0")
    suspend fun countCatchup(sourceIds: List<Long>): Int

    /**
     * MAX returns NULL when no channel matches, which is why the result type is Int?.
     */
    @Query("SELECT MAX(catchupDays) FROM channels WHERE sourceId IN (:sourceIds)")
    suspend fun maxCatchupDays(sourceIds: List<Long>): Int?

    /** Points a channel at guide key [key] (an EPG match). */
    @Query("UPDATE channels SET xmlTvKey = :key WHERE id = :id")
    suspend fun setXmlTvKey(id: Long, key: String?)

    /**
     * When a row conflicts, SQLite deletes the existing row and inserts the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(channels: List<ChannelEntity>)

    /**
     * Removes every channel of the source, whatever its category.
     */
    @Query("DELETE FROM channels WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: Long)
}
