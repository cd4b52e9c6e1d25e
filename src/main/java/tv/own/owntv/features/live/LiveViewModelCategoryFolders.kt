/*
 * Builds the ordered folder list for live categories and pairs it with channel counts keyed by
 * category id. Each context change switches to a combination of categories, the profile's layout
 * and counts; a negative profile id yields an empty list and map. Folders hold indices into the
 * category list, and a used array stops an index repeating within a pass.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveViewModel.Ctx

// Emits category folders plus per-category channel counts.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.categoryFolders: Flow<Pair<List<CategoryFolder>, Map<Long, Int>>>
    get() = ctx.flatMapLatest { c: Ctx ->
        if (c.profileId < 0) return@flatMapLatest flowOf(emptyList<CategoryFolder>() to emptyMap())
        combine(
            categoryDao.observe(c.sourceIds, MediaType.LIVE),
            customize.observe(c.profileId, MediaType.LIVE),
            channelDao.categoryCounts(c.sourceIds),
        ) { cats, layout, counts -> buildList<CategoryFolder> {
            val byId = cats.associateBy { it.id }
            var used = BooleanArray(cats.size)
            val nameToIndex = HashMap<String, Int>(cats.size)
            // Only the first index per name is kept, so with two categories named News at indices
            // 0 and 3, both ids resolve to index 0.
            cats.forEachIndexed { index, cat -> nameToIndex.putIfAbsent(cat.name, index) }
            fun fill(name: String, ids: List<Long>) {
                val indices = ArrayList<Int>(ids.size)
                ids.forEach { id ->
                    val category = byId[id] ?: return@forEach
                    val index = nameToIndex[category.name]?.takeIf { !used[it] }
                        ?: return@forEach
                    used[index] = true
                    indices += index
                }
                // Folders that matched no unused category are dropped.
                if (indices.isNotEmpty()) add(CategoryFolder(name, indices))
            }
            layout.folders.forEach { fill(it, layout.folderAssignments[it].orEmpty()) }
            // Resets marks so later passes skip only hidden categories, not those placed in named
            // folders.
            used = BooleanArray(cats.size)
            cats.forEachIndexed { index, cat -> used[index] = cat.id in layout.hidden }
            if (layout.foldInOneFolder) {
                // Ids already assigned to a named folder are left out of More.
                fill("More", layout.movedToFolder.filterNot { id -> layout.folderAssignments.values.any { id in it } })
            }
            val top = layout.groupByFolder && layout.foldInOneFolder
            layout.categoryOrder.forEach { id ->
                val index = byId[id]?.let { nameToIndex[it.name]?.takeIf { x -> !used[x] } }
                    ?: return@forEach
                add(CategoryFolder(if (top) "Top" else null, listOf(index)))
                used[index] = true
            }
            if (layout.useMono && layout.groupByFolder) {
                // Built from name-to-index values, so later categories sharing a name are not
                // added here.
                fill("Mono", nameToIndex.values.filterNot { used[it] }.map { cats[it].id })
            } else {
                cats.indices.filterNot { used[it] }.forEach {
                    add(CategoryFolder(null, listOf(it)))
                }
            }
        } to counts.associate { it.categoryId to it.count } }
    }
