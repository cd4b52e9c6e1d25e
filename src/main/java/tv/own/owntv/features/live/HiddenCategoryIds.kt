/*
 * Finds the ids of categories whose customization key is marked hidden.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * Skips the scan when nothing is hidden, and duplicate ids collapse in the set.
 */
internal fun hiddenCategoryIds(cats: List<CategoryEntity>, cust: SectionCustomizations): Set<Long> =
    if (cust.hiddenCategories.isEmpty()) emptySet() else
        cats.filter { CustomizeKeys.category(it) in cust.hiddenCategories }.map { it.id }.toSet()
