package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

// Forwards each string value trimmed.
class TrimCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<T> {
    /**
     * Each value must be a String; any other type throws ClassCastException.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as String).trim())
    }
}
