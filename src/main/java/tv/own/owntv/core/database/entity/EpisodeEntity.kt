/*
 * One episode, stored under its series' seriesId, which is indexed for per-series reads; remoteId
 * is the provider's episode id, and durationSecs is null when unknown.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val seriesId: Long,
    val sourceId: Long,
    val remoteId: String?,
    val season: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
    val durationSecs: Int? = null,
)
