package tv.own.owntv.features.live

import tv.own.owntv.core.parser.XtEpgEntry

class EpgStartMsComparator<T> : Comparator<T> {
    /**
     * Orders by start time, earliest first; values that are not XtEpgEntry throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as XtEpgEntry).startMs, (b as XtEpgEntry).startMs)
}
