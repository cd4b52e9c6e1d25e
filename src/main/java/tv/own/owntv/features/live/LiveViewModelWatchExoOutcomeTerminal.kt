package tv.own.owntv.features.live

import tv.own.owntv.player.LivePreviewEngine

// Playback has settled once the preview engine is either playing or has failed.
internal fun watchExoOutcomeTerminal(state: LivePreviewEngine.State): Boolean =
    state == LivePreviewEngine.State.PLAYING || state == LivePreviewEngine.State.ERROR
