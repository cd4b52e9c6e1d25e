package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.live.LiveViewModel.Ctx

// Rail order: Favorites, All, favorite folders, custom categories, then auto categories.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.railItems: Flow<List<RailItem>>
    get() = ctx.flatMapLatest { c: Ctx ->
        if (c.profileId < 0) return@flatMapLatest flowOf(LiveViewModel.defaultRail)
        // Nothing is emitted until categories, custom categories and folders have each emitted
        // once.
        combine(
            categoryDao.observe(c.sourceIds, MediaType.LIVE),
            custom,
            liveFolderRail,
        ) { cats, custom, folders ->
            val prefix = buildList {
                // Favorites, All and custom entries all use id -1, so id alone cannot tell these
                // rail items apart.
                add(RailItem(-1, "Favorites"))
                // The All entry is placed once, right after Favorites, wherever ALL_ID sits in the
                // folder list.
                if (folders.any { it.id == FavoriteFolder.ALL_ID }) add(RailItem(-1, "All"))
                folders.filter { it.id != FavoriteFolder.ALL_ID }.forEach {
                    add(RailItem(it.id, it.name, iconSpec = it.iconSpec))
                }
            }
            // Empty custom categories get no rail entry and do not hide an auto category with the
            // same id.
            val customNonEmpty = custom.filterNot { it.isEmpty }
            val customIds = customNonEmpty.mapTo(HashSet()) { it.id }
            // An auto category is dropped when a non-empty custom one shares its id, so that id
            // appears only once.
            val autoOnly = cats.filter { it.id !in customIds }
            prefix +
                customNonEmpty.map { RailItem(-1, it.name, custom = it, iconSpec = it.iconSpec) } +
                autoOnly.map { RailItem(it.id, it.name) }
        }
    }
