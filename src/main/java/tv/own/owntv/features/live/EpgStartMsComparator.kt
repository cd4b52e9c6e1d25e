package tv.own.owntv.features.live

import tv.own.owntv.core.parser.XtEpgEntry

class EpgStartMsComparator : Comparator<XtEpgEntry> {
    /**
     * Orders by start time, earliest first.
     */
    override fun compare(a: XtEpgEntry, b: XtEpgEntry): Int =
        compareValues(a.startMs, b.startMs)
}
