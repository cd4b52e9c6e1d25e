package tv.own.owntv.core.auth

/**
 * One notification fetched from the user's account.
 */
data class RemoteNotification(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val isRead: Boolean,
    val link: String?,
    val createdAt: String,
)
