/*
 * Skips one frame before requesting focus, so the target can attach; failures are swallowed.
 */
package tv.own.owntv.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun requestTrackFocusB(focus: FocusRequester) {
    withFrameNanos { }
    runCatching { focus.requestFocus() }
}
