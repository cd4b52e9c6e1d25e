package tv.own.owntv.core.auth

/**
 * One playlist stored in the user's account. [type] is the raw remote type token.
 */
data class RemotePlaylist(
    val name: String,
    val type: String,
    val url: String,
    val username: String?,
    val password: String?,
)
