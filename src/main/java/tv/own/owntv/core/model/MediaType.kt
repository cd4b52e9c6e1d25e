package tv.own.owntv.core.model

/** Stored by name in Room columns and DataStore keys. */
enum class MediaType { LIVE, MOVIE, SERIES, EPISODE }
