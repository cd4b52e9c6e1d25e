/*
 * Wraps a string collector so each value is trimmed before passing downstream.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

// Forwards each string value trimmed.
class TrimCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(value.trim())
    }
}
