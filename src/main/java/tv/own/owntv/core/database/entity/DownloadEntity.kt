/*
 * One download row, written by DownloadManager: status goes from QUEUED to RUNNING to COMPLETED or
 * FAILED, with downloadedBytes and totalBytes tracking progress; updatedAt starts equal to
 * createdAt.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val title: String,
    val url: String,
    val filePath: String,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
)
