/*
 * Room DAO for guide data. Channel and programme rows carry a sourceId, are read for a set of
 * sources at once and are replaced one guide at a time.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

@Dao
interface EpgDao {
    /** Programmes of guide key [channelKey] overlapping [fromMs]..[toMs]. */
    @Query("""
        SELECT * FROM programmes
        WHERE sourceId IN (:sourceIds) AND channelId = :channelKey AND stopTime > :fromMs AND startTime < :toMs
        ORDER BY startTime
    """)
    /**
     * A row matches when it overlaps the window. A programme from 10:00 to 11:00 matches a window
     * from 10:30 to 12:00, since stop > from and start < to. One that ends exactly at fromMs does
     * not match.
     */
    suspend fun programmesForChannel(sourceIds: List<Long>, channelKey: String, fromMs: Long, toMs: Long): List<EpgProgrammeEntity>

    /** Programmes of guide keys [keys] overlapping [fromMs]..[toMs] (the guide screen's window). */
    @Query("""
        SELECT * FROM programmes
        WHERE sourceId IN (:sourceIds) AND channelId IN (:keys) AND stopTime > :fromMs AND startTime < :toMs
        ORDER BY startTime
    """)
    suspend fun programmesInWindow(sourceIds: List<Long>, keys: List<String>, fromMs: Long, toMs: Long): List<EpgProgrammeEntity>

    /**
     * Names sort case-insensitively, so "abc" and "ABC" sit together.
     */
    @Query("SELECT * FROM epg_channels WHERE sourceId IN (:sourceIds) ORDER BY displayName COLLATE NOCASE")
    suspend fun channelsForSources(sourceIds: List<Long>): List<EpgChannelEntity>

    @Query("SELECT COUNT(*) FROM epg_channels WHERE sourceId IN (:sourceIds)")
    suspend fun countChannels(sourceIds: List<Long>): Int

    @Query("SELECT COUNT(*) FROM programmes WHERE sourceId IN (:sourceIds)")
    suspend fun countProgrammes(sourceIds: List<Long>): Int

    /**
     * Removes only the channels of this one guide; replaceGuide pairs it with clearProgrammes.
     */
    @Query("DELETE FROM epg_channels WHERE sourceId = :guideId")
    suspend fun clearChannels(guideId: Long)

    @Query("DELETE FROM programmes WHERE sourceId = :guideId")
    suspend fun clearProgrammes(guideId: Long)

    /**
     * Channels use REPLACE, so a duplicate key within the batch keeps the last row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<EpgChannelEntity>)

    /**
     * Programmes use a plain insert. A conflicting row throws, and inside replaceGuide that undoes
     * the whole replacement.
     */
    @Insert
    suspend fun insertProgrammes(programmes: List<EpgProgrammeEntity>)

    /** Replaces everything stored under [guideId] in one transaction. */
    @Transaction
    suspend fun replaceGuide(guideId: Long, channels: List<EpgChannelEntity>, programmes: List<EpgProgrammeEntity>) {
        // Clearing comes first so the inserts start from an empty guide. Because @Transaction
        // wraps all four calls, readers never see a half-replaced guide, and a failure leaves the
        // old one in place.
        clearChannels(guideId); clearProgrammes(guideId)
        insertChannels(channels); insertProgrammes(programmes)
    }
}
