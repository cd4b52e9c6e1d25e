/*
 * A viewer profile; sources, downloads and progress rows point at its id.
 */
package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val avatarId: Int = 0,
    val sortOrder: Int = 0,
)
