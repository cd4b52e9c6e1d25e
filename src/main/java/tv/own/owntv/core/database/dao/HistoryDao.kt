/*
 * Room DAO for per-profile watch history, split by media type. The count query returns a Flow that
 * emits again as the table changes, while the suspend queries read, write or delete rows once.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface HistoryDao {
    /**
     * Counts only rows that match both the profile and the media type.
     */
    @Query(
        """
        SELECT COUNT(*) FROM watch_history
        WHERE profileId = :profileId
          AND type = :type
        """,
    )
    fun count(profileId: Long, type: MediaType): Flow<Int>

    @Upsert
    suspend fun record(entry: WatchHistoryEntity)

    @Query("DELETE FROM watch_history WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun remove(profileId: Long, type: MediaType, itemId: Long)

    @Query("DELETE FROM watch_history WHERE profileId = :profileId")
    suspend fun clear(profileId: Long)

    /**
     * Deletes history rows whose profileId has no matching row in profiles, for example left over
     * after a profile is removed.
     */
    @Query("DELETE FROM watch_history WHERE profileId NOT IN (SELECT id FROM profiles)")
    suspend fun purgeOrphans()

    @Query("SELECT * FROM watch_history")
    suspend fun getAllOnce(): List<WatchHistoryEntity>
}
