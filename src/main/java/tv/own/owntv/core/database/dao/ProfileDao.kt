/*
 * Reads, inserts and wipes profile rows. Reads return them in sortOrder, with id breaking ties.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tv.own.owntv.core.database.entity.ProfileEntity

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY sortOrder, id")
    suspend fun getAllOnce(): List<ProfileEntity>

    /** Returns the new row id. */
    @Insert
    suspend fun insert(profile: ProfileEntity): Long

    @Query("DELETE FROM profiles")
    suspend fun deleteAll()
}
