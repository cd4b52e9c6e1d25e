package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** `queryFlow.map { it.trim() }` */
internal fun Flow<String>.trimMapFlow(): Flow<String> = map { it.trim() }
