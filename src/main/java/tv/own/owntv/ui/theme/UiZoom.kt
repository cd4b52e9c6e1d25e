package tv.own.owntv.ui.theme

/**
 * User "zoom" for the app UI — a percentage from [MIN]% to [MAX]%, moved in steps of [STEP].
 */
object UiZoom {
    /**
     * 65 to 140 in steps of 5 gives 16 settings, and DEFAULT falls on that grid.
     */
    const val MIN = 65
    const val MAX = 140
    const val DEFAULT = 100
    /**
     * clamp bounds values but does not snap them to STEP.
     */
    const val STEP = 5

    /** Clamp a value into [MIN]..[MAX]. */
    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)

    /** Human label, e.g. 110 → "110%". */
    fun label(percent: Int): String = "${percent}%"

    /** The multiplier for a percentage, e.g. 110 → 1.1f. */
    fun factor(percent: Int): Float = percent / 100f
}
