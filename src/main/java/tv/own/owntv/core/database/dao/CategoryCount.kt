/*
 * Holds one category id with its channel count, filled by ChannelDao.categoryCounts.
 */
package tv.own.owntv.core.database.dao

data class CategoryCount(
    val categoryId: Long,
    val count: Int,
)
