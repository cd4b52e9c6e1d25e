/*
 * Waits one frame so the target can attach, then requests focus, swallowing any failure.
 */
package tv.own.owntv.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun requestTrackFocusA(focus: FocusRequester) {
    withFrameNanos { }
    runCatching { focus.requestFocus() }
}
