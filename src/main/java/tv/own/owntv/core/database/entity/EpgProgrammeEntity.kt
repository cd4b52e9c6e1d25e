package tv.own.owntv.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** [channelId] is the guide key (channels.xmlTvKey), not a channels.id. */
@Entity(tableName = "programmes", indices = [Index("channelId", "startTime")])
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val channelId: String,
    @ColumnInfo(name = "startTime") val startMs: Long,
    @ColumnInfo(name = "stopTime") val stopMs: Long,
    val title: String,
    val description: String? = null,
)
