/*
 * Room DAO for the favorites table, keyed by profile, media type and item id. Live rows carried
 * over from the version-1 schema keep a channelId and an isFavorite flag, and the reads here
 * filter on them.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface FavoriteDao {
    /** Live rows kept with isFavorite = 0 (as ChannelDao hides them) are left out too. */
    @Query("SELECT itemId FROM favorites WHERE profileId = :profileId AND mediaType = :type AND (channelId IS NULL OR isFavorite = 1)")
    fun observeFavoriteIds(profileId: Long, type: MediaType): Flow<List<Long>>

    /**
     * REPLACE on the (profileId, mediaType, itemId) key makes a repeated add overwrite the row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND mediaType = :type AND itemId = :itemId")
    suspend fun remove(profileId: Long, type: MediaType, itemId: Long)

    /**
     * Covers every media type of the profile at once, with the same filter on live rows.
     */
    @Query("SELECT * FROM favorites WHERE profileId = :profileId AND (channelId IS NULL OR isFavorite = 1)")
    suspend fun getAllOnce(profileId: Long): List<FavoriteEntity>

    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun clearForProfile(profileId: Long)
}
