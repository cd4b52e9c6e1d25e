package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import tv.own.owntv.core.model.MediaType

// Favorite live ids of the current profile.
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.favoriteIds
    get() = ctx.flatMapLatest { c -> favoriteDao.observeFavoriteIds(c.profileId, MediaType.LIVE) }
