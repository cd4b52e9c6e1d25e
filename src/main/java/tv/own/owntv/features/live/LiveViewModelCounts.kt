package tv.own.owntv.features.live

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import tv.own.owntv.features.live.LiveViewModel.Ctx

/**
 * Counts rerun when the key, context or the id set of hidden categories changes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal val LiveViewModel.counts
    get() = combine(selectedKey, ctx, hiddenCats) { key: LiveKey, c: Ctx, hidden -> countArgs(key, c, hidden)
    }.flatMapLatest { (key, c, customIds) ->
        countFlow(key, c, customIds)
    }
