package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

// Forwards each incoming list as a set.
class MovieViewModelIdSetCollector<T>(private val downstream: FlowCollector<Set<T>>): FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
    	// Duplicates collapse and first-occurrence order is kept, so [3, 1, 3] becomes {3, 1}.
    	downstream.emit(value.toSet())
    }
}
