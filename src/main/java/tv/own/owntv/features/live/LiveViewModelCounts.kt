package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import tv.own.owntv.features.live.LiveViewModel.Ctx

/**
 * Counts rerun when the key, context or the id set of non-empty custom categories changes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.counts
    get() = combine(selectedKey, ctx, custom) { key: LiveKey, c: Ctx, custom ->
        Triple(key, c, custom.filterNot { it.isEmpty }.mapTo(HashSet()) { it.id })
    }.flatMapLatest { (key, c, customIds) ->
        countFlow(key, c, customIds)
    }
