/*
 * XTREAM sources sync through the Xtream API, M3U ones from a playlist file.
 */
package tv.own.owntv.core.model

enum class SourceType { XTREAM, M3U }
