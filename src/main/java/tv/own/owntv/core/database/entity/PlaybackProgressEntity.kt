/*
 * Resume position per profile and item; the unique index on profileId, mediaType and itemId allows
 * only one row per item, so a second plain insert for the same item fails.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

@Entity(tableName = "playback_progress", indices = [Index("profileId", "mediaType", "itemId", unique = true)])
data class PlaybackProgressEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis(),
)
