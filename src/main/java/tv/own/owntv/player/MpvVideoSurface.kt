/*
 * Renders player video in Compose with the frame sized by the selected zoom mode. MpvVideoSurface
 * reads the player's state flows and builds one frame modifier. The mpv view, the ExoPlayer
 * subtitle layer and the frozen-frame image all use that modifier, so the overlays line up exactly
 * with the video. The mpv view is rebuilt each time the surface reset token changes.
 * ExoPreviewSurface gives a LivePreviewEngine the SurfaceView's surface while that surface exists.
 */
package tv.own.owntv.player

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.SubtitleView

@Composable
fun MpvVideoSurface(player: OwnTVPlayer, modifier: Modifier = Modifier) {
    val direct by player.directRender.collectAsStateWithLifecycle()
    val aspect by player.videoAspect.collectAsStateWithLifecycle()
    val videoSize by player.videoSize.collectAsStateWithLifecycle()
    val zoom by player.zoomMode.collectAsStateWithLifecycle()
    val fps by player.videoFps.collectAsStateWithLifecycle()
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier.background(Color.Black).clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // Resolve the surface frame from the selected zoom mode. Constrained to
        // the parent by clipToBounds so FILL can overflow and be cropped.
        val surfaceModifier = when {
            // With no direct rendering, or an unknown or non-positive aspect, the frame fills the
            // box and the zoom mode is ignored.
            !direct || aspect == null || aspect!! <= 0f -> Modifier.fillMaxSize()
            else -> {
                // These are the box's bounds as plain dp floats, and their ratio is compared
                // against the target aspect below.
                val cw = maxWidth.value
                val ch = maxHeight.value
                val container = cw / ch
                when (zoom) {
                    ZoomMode.STRETCH -> Modifier.fillMaxSize()
                    // The frame is sized to the video's pixel dimensions through the screen
                    // density, so one video pixel maps to one screen pixel. It falls back to the
                    // video aspect when the size is null or zero.
                    ZoomMode.ORIGINAL -> videoSize?.let { (w, h) ->
                        if (w > 0 && h > 0) Modifier.requiredSize(with(density) { w.toDp() }, with(density) { h.toDp() })
                        else Modifier.aspectRatio(aspect!!)
                    } ?: Modifier.aspectRatio(aspect!!)
                    else -> {
                        val target = when (zoom) {
                            ZoomMode.FORCE_16_9 -> 16f / 9f
                            ZoomMode.FORCE_4_3 -> 4f / 3f
                            else -> aspect!!
                        }
                        // width-driven when fitting (target>=container) or filling (target<container)
                        val widthDriven = if (zoom == ZoomMode.FILL) target < container else target >= container
                        if (widthDriven) Modifier.requiredWidth(cw.dp).requiredHeight((cw / target).dp)
                        else Modifier.requiredHeight(ch.dp).requiredWidth((ch * target).dp)
                    }
                }
            }
        }
        // mpv surface, recreated whenever the reset token changes.
        val token by player.surfaceResetToken.collectAsStateWithLifecycle()
        // Changing the token throws away the old view and creates a new MpvSurfaceView for the
        // same player.
        key(token) {
            // On recomposition, update passes the current frame rate to the view, or 0 when it is
            // unknown.
            AndroidView(
                factory = { ctx -> MpvSurfaceView(ctx, player) },
                modifier = surfaceModifier,
                update = { view -> view.applyVideoFrameRate(fps ?: 0f) },
            )
        }

        // ExoPlayer subtitles drawn over the surface while Exo is active.
        val exoActive by player.exoActiveState.collectAsStateWithLifecycle()
        val cues by player.exoCues.collectAsStateWithLifecycle()
        // The subtitle view exists only while ExoPlayer is active, and the latest cues are pushed
        // to it on each update.
        if (exoActive) {
            AndroidView(
                factory = { ctx -> SubtitleView(ctx) },
                modifier = surfaceModifier,
                update = { view -> view.setCues(cues) },
            )
        }

        // Frozen frame drawn over the surface while one is set.
        val freeze by player.freezeFrame.collectAsStateWithLifecycle()
        // FillBounds stretches the bitmap into the shared frame so it covers the video exactly.
        freeze?.let { bmp ->
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = surfaceModifier,
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/** Preview SurfaceView bound to a LivePreviewEngine. */
@Composable
fun ExoPreviewSurface(engine: LivePreviewEngine, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).also { sv ->
                sv.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // The engine gets the surface as soon as it is created.
                        engine.setSurface(holder.surface)
                    }
                    // Size and format changes need no action here.
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // Clearing the surface when it is destroyed keeps the engine from drawing
                        // to a released surface.
                        engine.setSurface(null)
                    }
                })
            }
        },
        modifier = modifier,
    )
}
