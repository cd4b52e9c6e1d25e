/*
 * Outcome of a sync: success, failure with a message, or cancellation.
 */
package tv.own.owntv.core.sync

sealed interface SyncResult {
    data object Success : SyncResult
    data class Failed(val message: String) : SyncResult
    data object Cancelled : SyncResult
}
