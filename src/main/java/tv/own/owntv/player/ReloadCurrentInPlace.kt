package tv.own.owntv.player

// Re-open the same url at the current position (live content restarts at 0).
internal fun OwnTVPlayer.reloadCurrentInPlace(gen: Int, url: String) {
    // A stale generation means a newer load superseded this one, so do nothing.
    if (gen != loadGeneration) return
    loadUrl(url, MediaMeta(currentTitle, currentSubtitle, currentYear, currentLogoUrl), isLiveContent(), if (isLiveContent()) 0L else _position.value, autoStart = false)
}
