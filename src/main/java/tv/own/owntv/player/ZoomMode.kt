package tv.own.owntv.player

/** How the video frame fits the screen; the names are the DEFAULT_ZOOM setting's values. */
enum class ZoomMode { FIT, FILL, STRETCH, ORIGINAL, FORCE_16_9, FORCE_4_3 }
