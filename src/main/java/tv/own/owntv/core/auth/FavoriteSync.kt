package tv.own.owntv.core.auth

import tv.own.owntv.core.content.WebStreamId

/**
 * Pushes local favorite toggles to the remote account via [SupabaseAuth], with
 * the id encoded by [WebStreamId]. Does nothing when nobody is signed in or the
 * item has no remote id.
 */
class FavoriteSync(private val auth: SupabaseAuth, private val store: AuthStore) {

    suspend fun push(type: String, remoteId: String?, add: Boolean) {
        // A blank id returns before any stored session is read.
        if (remoteId.isNullOrBlank()) return
        val session = store.load() ?: return
        val globalId = WebStreamId.encode(type, remoteId)
        auth.setFavorite(session, globalId, add)
    }
}
