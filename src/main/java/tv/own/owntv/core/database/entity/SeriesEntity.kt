/*
 * A series of one source, built from Xtream get_series; its episodes are EpisodeEntity rows under
 * its id, which SourceRepository keeps stable through remoteId.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "series", indices = [Index("sourceId"), Index("categoryId")])
data class SeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val categoryId: Long?,
    val remoteId: String?,
    val name: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val rating: Double? = null,
    val plot: String? = null,
    val year: String? = null,
)
