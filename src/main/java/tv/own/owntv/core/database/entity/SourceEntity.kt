/*
 * A playlist source of a profile: an Xtream server with username and password, or an M3U URL, for
 * which both credentials stay null.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.SourceType

@Entity(tableName = "sources", indices = [Index("profileId")])
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val name: String,
    val type: SourceType,
    val url: String,
    val username: String? = null,
    val password: String? = null,
)
