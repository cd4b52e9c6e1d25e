package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/**
 * channelId and isFavorite are the version-1 live-channel columns ChannelDao reads: a LIVE row
 * fills them from [itemId]; other types leave channelId null and isFavorite false, so ChannelDao's
 * favorite count holds channels only.
 */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "mediaType", "itemId"])
data class FavoriteEntity(
    val profileId: Long,
    val mediaType: MediaType,
    val itemId: Long,
    val channelId: Long? = if (mediaType == MediaType.LIVE) itemId else null,
    val isFavorite: Boolean = mediaType == MediaType.LIVE,
)
