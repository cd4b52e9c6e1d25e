/*
 * Gives the stream of recently watched channels for the context's profile, read from the channel
 * DAO with a limit argument of 20.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.database.entity.ChannelEntity

internal class LiveViewModelRecentlyWatchedFlatMapLatest(private val model: LiveViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<ChannelEntity>>, ctx: LiveViewModel.Ctx) {
        collector.emitAll(model.channelDao.recentlyWatched(ctx.profileId, 20))
    }
}
