package tv.own.owntv.player

/** Whether previous/next navigation is available. */
data class NavState(val hasPrev: Boolean, val hasNext: Boolean)
