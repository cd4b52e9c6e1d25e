/*
 * Pairs nullable now and next guide entries with an upcoming list that defaults to empty.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.parser.XtEpgEntry

data class EpgNowNext(
    val now: XtEpgEntry?,
    val next: XtEpgEntry?,
    val upcoming: List<XtEpgEntry> = emptyList()
)
