package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Set of item ids mapped from the upstream flow. */
class MovieViewModelSpecialMap2(
  private val thisUnsafeTransform: Flow<Any?>,
) : kotlinx.coroutines.flow.Flow<Set<Long>> {
  override suspend fun collect(collector: FlowCollector<Set<Long>>) {
    // The flow is cold, so every collector starts a new collection of the upstream flow.
    (thisUnsafeTransform as Flow<List<Long>>).collect(MovieViewModelMap2Collector(collector))
  }
}
