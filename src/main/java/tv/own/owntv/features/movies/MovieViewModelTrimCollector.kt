/*
 * Adapter through which MovieViewModelSearchMap passes each upstream string.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector

// Forwards each incoming string trimmed.
class MovieViewModelTrimCollector(private val downstream: FlowCollector<String>): FlowCollector<String> {
    override suspend fun emit(value: String) {
    	// Blank input is still emitted, as an empty string.
    	downstream.emit(value.trim())
    }
}
