/*
 * Adapts a string flow so collectors receive each value trimmed by MovieViewModelTrimCollector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MovieViewModelSearchMap(val upstream: Flow<String>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
    	upstream.collect(MovieViewModelTrimCollector(collector))
}
