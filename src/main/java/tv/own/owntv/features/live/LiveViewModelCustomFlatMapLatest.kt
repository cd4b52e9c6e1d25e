/*
 * Turns a live context into a stream of live-section customizations for its profile. A negative
 * profile id gives one default SectionCustomizations and does not query anything.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal class LiveViewModelCustomFlatMapLatest(private val model: LiveViewModel) {
    suspend operator fun invoke(collector: FlowCollector<SectionCustomizations>, ctx: LiveViewModel.Ctx) {
        // emitAll passes on every value of the chosen flow until that flow ends or its collection
        // is cancelled.
        collector.emitAll(
            if (ctx.profileId < 0) flowOf(SectionCustomizations())
            else model.customize.observe(ctx.profileId, MediaType.LIVE)
        )
    }
}
