package tv.own.owntv.features.series

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.dao.CategoryCount
import tv.own.owntv.core.database.entity.CategoryEntity

// Applies section customizations to the category folders and pairs them with item counts.
internal fun buildCategoryFolders(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    counts: List<CategoryCount>,
): Pair<List<CategoryEntity>, Map<Long, Int>> =
    applyCustomizations(cats, cust).map { (c, name) -> c.copy(name = name) } to counts.associate { it.categoryId to it.count }
