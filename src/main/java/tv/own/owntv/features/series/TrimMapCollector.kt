/*
 * Emits the string without leading or trailing whitespace; blank input emits an empty string.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<String>.trimMapCollector(value: String) {
    emit(value.trim())
}
