package tv.own.owntv.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/** The surface the player renders into; it is handed to the player while it exists. */
@SuppressLint("ViewConstructor")
class MpvSurfaceView(context: Context, private val player: OwnTVPlayer) : SurfaceView(context), SurfaceHolder.Callback {
    init { holder.addCallback(this) }

    /** Asks the display for a refresh rate matching the video (Android 11+); 0 leaves the choice to the system. */
    fun applyVideoFrameRate(fps: Float) {
        val s: Surface? = holder.surface
        if (Build.VERSION.SDK_INT >= 30 && s != null && s.isValid) runCatching { s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE) }
    }

    override fun surfaceCreated(holder: SurfaceHolder) = player.attachSurface(holder.surface)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) = player.detachSurface(holder.surface)
}
