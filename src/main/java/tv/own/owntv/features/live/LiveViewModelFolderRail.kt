/*
 * Emits the profile's favorite folders, prepending an All folder unless the stored list already
 * has one with the All id; a negative profile id gives an empty list.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.features.live.LiveViewModel.Ctx

// Favorite folders of the current profile; empty while no profile is selected.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.liveFolderRail: Flow<List<FavoriteFolder>>
    get() = ctx.flatMapLatest { c: Ctx ->
        if (c.profileId < 0) flowOf(emptyList())
        else folderStore.observe(c.profileId).map { fs ->
            if (fs.any { it.id == FavoriteFolder.ALL_ID }) {
                fs
            } else {
                // The added All entry goes first, ahead of stored folders.
                listOf(FavoriteFolder(FavoriteFolder.ALL_ID, "All", 0, null)) + fs
            }
        }
    }
