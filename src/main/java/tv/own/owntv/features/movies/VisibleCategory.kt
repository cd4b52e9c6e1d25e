package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity

/** A category as the root grid shows it: its id and its shown (possibly renamed) name. */
data class CategoryOption(val id: Long, val name: String)

/**
 * A root-grid folder: the category, its item count, the custom folder it is grouped under
 * ([group]) and its source when the profile has several ([sourceId]).
 */
data class VisibleCategory(val option: CategoryOption, val count: Int, val group: String?, val sourceId: Long? = null) {
    /** The category id the screen opens. */
    val id: Long get() = option.id
}

/** Categories left after hiding, in the customized order, each with its shown name. */
internal fun visibleCategoryItems(all: List<CategoryEntity>, cust: SectionCustomizations): List<Pair<CategoryEntity, String>> =
    applyCustomizations(all, cust)

/** The custom folder [category] (or a same-named category of another source) is assigned to. */
internal fun List<CategoryEntity>.groupingKey(cust: SectionCustomizations, category: CategoryEntity): String? {
    val ids = filter { it.name == category.name }.map { it.id }
    return cust.folderAssignments.entries.firstOrNull { (_, assigned) -> assigned.any { it in ids } }?.key
}

/** With grouping on, folder members come first, in the folders' order; the rest keep their order. */
internal fun List<VisibleCategory>.withFolders(cust: SectionCustomizations): List<VisibleCategory> =
    if (!cust.groupByFolder) this
    else sortedBy { v -> v.group?.let { cust.folders.indexOf(it) }?.takeIf { it >= 0 } ?: Int.MAX_VALUE }

/** Category id to source id, when the categories come from more than one source (only visible ones are looked up). */
internal fun List<CategoryEntity>.foldersBySource(cust: SectionCustomizations): Map<Long, Long> =
    if (distinctBy { it.sourceId }.size < 2) emptyMap()
    else associate { it.id to it.sourceId }

internal fun List<VisibleCategory>.withSourceInfo(sources: Map<Long, Long>): List<VisibleCategory> =
    if (sources.isEmpty()) this else map { it.copy(sourceId = sources[it.id]) }
