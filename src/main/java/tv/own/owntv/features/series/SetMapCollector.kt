/*
 * Emits the given list as a set, collapsing duplicate entries into one.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun <T> FlowCollector<Set<T>>.setMapCollector(value: List<T>) {
    emit(value.toSet())
}
