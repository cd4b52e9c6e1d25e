package tv.own.owntv.player

import android.util.Log
import kotlinx.coroutines.delay

// Fallback retry path (mid-GOP): if the stream opens but no video frames ever
// decode (heightPx stays 0) while playback has actually advanced past position 0
// within ~7s, the archived segment likely starts mid-GOP and the hardware decoder
// produces nothing, so the user would see a spinner forever. For exactly this case
// we reload ONCE with software decode forced. If that is not possible (already
// tried, not on hardware decode, or GL unsupported) we give up softly with an
// honest message. Live streams are exempt. The check is generation-gated, so
// superseded reloads are untouched.
internal suspend fun OwnTVPlayer.checkNoVideoFrames(gen: Int) {
    delay(7_000)
    if (gen != loadGeneration || isLiveContent() || currentHeightPx > 0 || _position.value <= 0L) return
    // Above 1080p this check only logs and returns: no software retry is made and no error is set.
    if (lastVideoHeightPx > 1080) {
        Log.w("OwnTVPlayer", "no video frames on a >1080p stream — leaving recovery to the direct retry (no software)")
        return
    }
    // Not already in software and actually using hardware decode → software retry.
    if (!triedSoftwareForVideo && hwDecodingActive() && !glUnsupported) {
        // Set before reloading so the check on the next load falls through to the error instead of
        // retrying again.
        triedSoftwareForVideo = true
        forceSoftwareThisLoad = true
        Log.w("OwnTVPlayer", "no video frames (mid-GOP archive?) — retrying in software decode")
        _buffering.value = true
        mpvAsync { applyRenderConfig(it) }
        delay(200)
        // A newer load may have started during the pause, so the generation is checked again.
        if (gen != loadGeneration) return
        val url = currentUrl ?: return
        loadUrl(url, MediaMeta(currentTitle, currentSubtitle, currentYear, currentLogoUrl), isLiveContent(), _position.value, autoStart = false)
        return
    }
    Log.w("OwnTVPlayer", "no video frames decoded — surfacing error")
    _buffering.value = false
    _error.value = "Couldn't play this recording. The archived segment may be incomplete or start mid-stream."
}
