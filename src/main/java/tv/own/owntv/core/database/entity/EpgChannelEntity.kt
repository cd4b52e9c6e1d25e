package tv.own.owntv.core.database.entity

import androidx.room.Entity

/** A guide's channel; [sourceId] is the guide id (a playlist source's own guide uses the source id). */
@Entity(tableName = "epg_channels", primaryKeys = ["sourceId", "epgChannelId"])
data class EpgChannelEntity(
    val sourceId: Long,
    val epgChannelId: String,
    val displayName: String?,
)
