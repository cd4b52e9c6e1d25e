package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

// Forwards each incoming string trimmed.
class MovieViewModelTrimCollector<T>(private val downstream: FlowCollector<String>): FlowCollector<T> {
    override suspend fun emit(value: T) {
    	// Trim strips leading and trailing whitespace: "  up " becomes "up".
    	downstream.emit(((value) as String).trim())
    }
}
