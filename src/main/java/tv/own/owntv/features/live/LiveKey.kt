/*
 * Keys a live list source as one of three fixed singletons, a folder by numeric id, or a
 * string-keyed folder holding its own channel ids.
 */
package tv.own.owntv.features.live

sealed interface LiveKey {
    data object All         : LiveKey
    data object Favorites   : LiveKey
    data object History     : LiveKey
    data class Folder(val id: Long)                   : LiveKey
    data class FavFolder(
        val folderId: String,
        val channelIds: List<Long>
    ) : LiveKey
}
