package tv.own.owntv.core.auth

/**
 * One remote favorites folder with the ids of the content it holds.
 */
data class RemoteFavoriteFolder(
    val id: String,
    val name: String,
    val contentIds: List<String>,
)
