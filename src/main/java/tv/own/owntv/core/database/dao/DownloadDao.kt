package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadStatus

@Dao
interface DownloadDao {
    /**
     * Newest downloads come first.
     */
    @Query("SELECT * FROM downloads WHERE profileId = :profileId ORDER BY createdAt DESC")
    fun observeForProfile(profileId: Long): Flow<List<DownloadEntity>>

    /**
     * Only rows whose status text is 'COMPLETED' are counted, so queued or failed downloads are
     * excluded.
     */
    @Query("SELECT COUNT(*) FROM downloads WHERE profileId = :profileId AND status = 'COMPLETED'")
    fun count(profileId: Long): Flow<Int>

    /**
     * Inserts, or updates the row with the same primary key.
     */
    @Upsert
    suspend fun upsert(download: DownloadEntity): Long

    @Delete
    suspend fun delete(download: DownloadEntity)

    /**
     * The downloaded byte count replaces the stored value rather than adding to it; a null [total]
     * (size not known yet) keeps the stored total. If no row has this id, nothing changes.
     */
    @Query(
        """
        UPDATE downloads SET status = :status,
                              downloadedBytes = :downloaded,
                              totalBytes = COALESCE(:total, totalBytes),
                              updatedAt = :timestamp
        WHERE id = :id
        """,
    )
    suspend fun updateProgress(
        id: Long,
        status: DownloadStatus,
        downloaded: Long,
        total: Long?,
        timestamp: Long,
    )

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getById(id: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE status = :status")
    suspend fun byStatus(status: DownloadStatus): List<DownloadEntity>
}
