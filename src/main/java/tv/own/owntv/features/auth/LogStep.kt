package tv.own.owntv.features.auth

/** One log row: a label and an optional key. */
data class LogStep(val label: String, val key: String?)
