/*
 * One category row per source and media type; remoteId is the provider's id, which
 * SourceRepository.store matches to keep local ids across syncs.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.MediaType

@Entity(tableName = "categories", indices = [Index("sourceId", "type")])
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val type: MediaType,
    val remoteId: String?,
    val name: String,
)
