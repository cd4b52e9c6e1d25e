/*
 * Builds the visible, customized category list plus a lookup from category id to item count for
 * the live screen.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.dao.CategoryCount
import tv.own.owntv.core.database.entity.CategoryEntity

internal class CategoryFolders {
    fun build(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        counts: List<CategoryCount>,
    ): Pair<List<CategoryEntity>, Map<Long, Int>> {
        val visible = applyCustomizations(cats, cust).map { it.first }
        // If two counts share a category id, associate keeps the later one.
        val map = counts.associate { it.categoryId to it.count }
        return visible to map
    }
}
