package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Set of item ids mapped from the upstream flow. */
class MovieViewModelIdSetMap(
  private val upstream: Flow<List<Long>>,
) : kotlinx.coroutines.flow.Flow<Set<Long>> {
  override suspend fun collect(collector: FlowCollector<Set<Long>>) {
    // The flow is cold, so every collector starts a new collection of the upstream flow.
    upstream.collect(MovieViewModelIdSetCollector(collector))
  }
}
