package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/** channelId is the version-1 column ChannelDao joins on: a LIVE row fills it from [itemId]. */
@Entity(tableName = "watch_history", primaryKeys = ["profileId", "type", "itemId"])
data class WatchHistoryEntity(
    val profileId: Long,
    val type: MediaType,
    val itemId: Long,
    val channelId: Long? = if (type == MediaType.LIVE) itemId else null,
    val lastWatchedAt: Long = System.currentTimeMillis(),
)
