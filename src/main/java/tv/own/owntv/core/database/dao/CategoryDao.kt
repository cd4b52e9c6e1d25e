/*
 * Room access to the categories table: it lists and counts the categories of one media type across
 * several sources, and supports single lookups, bulk replacement and clearing per source and type.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface CategoryDao {
    /**
     * Room re-emits this Flow whenever the categories table changes, and names are sorted without
     * regard to case.
     */
    @Query("""
        SELECT * FROM categories
        WHERE sourceId IN (:sourceIds) AND type = :type
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun observe(sourceIds: List<Long>, type: MediaType): Flow<List<CategoryEntity>>

    /**
     * Uses the same filter as observe, so the count always matches the size of that list.
     */
    @Query("""
        SELECT COUNT(*) FROM categories
        WHERE sourceId IN (:sourceIds) AND type = :type
    """)
    fun count(sourceIds: List<Long>, type: MediaType): Flow<Int>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getById(id: Long): CategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(categories: List<CategoryEntity>): List<Long>

    /**
     * Deletes only this source's categories of the given type; the source's categories of other
     * types stay in place.
     */
    @Query("DELETE FROM categories WHERE sourceId = :sourceId AND type = :type")
    suspend fun clear(sourceId: Long, type: MediaType)
}
