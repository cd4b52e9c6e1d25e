/*
 * Room access to playlist sources: a live list of one profile's sources, plus one-shot reads,
 * insert, update and a delete of the whole table, with every list ordered by id.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.SourceEntity

@Dao
interface SourceDao {
    @Query("SELECT * FROM sources WHERE profileId = :profileId ORDER BY id")
    fun observeForProfile(profileId: Long): Flow<List<SourceEntity>>

    /**
     * Returns every source of every profile, with no profile filter.
     */
    @Query("SELECT * FROM sources ORDER BY id")
    suspend fun getAllOnce(): List<SourceEntity>

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: Long): SourceEntity?

    @Insert
    suspend fun insert(source: SourceEntity): Long

    @Update
    suspend fun update(source: SourceEntity)

    /**
     * Empties the sources table for all profiles; no other table is touched by this query.
     */
    @Query("DELETE FROM sources")
    suspend fun deleteAllSources()
}
