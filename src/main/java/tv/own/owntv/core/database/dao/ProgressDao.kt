/*
 * Room DAO for per-profile playback progress, one row per (profileId, mediaType, itemId). Rows can
 * be read once, observed for one item or for one media type, and written by replace.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface ProgressDao {
    /**
     * Returns null when the item has no saved progress.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :mediaType AND itemId = :itemId")
    suspend fun get(profileId: Long, mediaType: MediaType, itemId: Long): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :mediaType AND itemId = :itemId")
    fun observe(profileId: Long, mediaType: MediaType, itemId: Long): Flow<PlaybackProgressEntity?>

    /**
     * Emits the whole list again on each change, with the most recently updated first.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND mediaType = :mediaType ORDER BY updatedAt DESC")
    fun observeForType(profileId: Long, mediaType: MediaType): Flow<List<PlaybackProgressEntity>>

    /** Replaces the item's row (profileId, mediaType, itemId are unique), whatever [PlaybackProgressEntity.id] says. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(progress: PlaybackProgressEntity)
}
