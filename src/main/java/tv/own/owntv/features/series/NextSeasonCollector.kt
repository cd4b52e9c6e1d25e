package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

// Collector that continues to the next season on each emitted event.
internal class NextSeasonCollector(
    private val viewModel: SeriesViewModel,
) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored; every emission, even a repeated one, advances to the next
     * season.
     */
    override suspend fun emit(value: Unit) {
        viewModel.continueToNextSeason()
    }
}
