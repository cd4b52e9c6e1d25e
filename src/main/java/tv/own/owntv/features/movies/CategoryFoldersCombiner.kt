package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.dao.CategoryCount
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * Combines categories, section customizations and per-category counts.
 *
 * Returns the customized category list and a map from category id to count.
 */
internal fun combineCategoryFolders(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    counts: List<CategoryCount>,
): Pair<List<CategoryEntity>, Map<Long, Int>> {
    val list = applyCustomizations(cats, cust).map { it.first }
    // If counts repeats a category id, associate keeps the last count; categories without a count
    // get no map entry.
    val map = counts.associate { it.categoryId to it.count }
    return list to map
}
