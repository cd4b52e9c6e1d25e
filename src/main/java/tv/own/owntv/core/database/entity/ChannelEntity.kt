package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** xmlTvKey (the trimmed, lowercased [epgChannelId] that programmes.channelId holds) and tmdbId came in version 3. */
@Entity(tableName = "channels", indices = [Index("sourceId"), Index("categoryId")])
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val categoryId: Long?,
    val name: String,
    val logoUrl: String?,
    val streamUrl: String,
    val epgChannelId: String?,
    val number: Int?,
    val remoteId: String?,
    val sortOrder: Int = 0,
    val catchup: Boolean = false,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val xmlTvKey: String? = epgChannelId?.trim()?.lowercase(),
    val tmdbId: String? = null,
)
