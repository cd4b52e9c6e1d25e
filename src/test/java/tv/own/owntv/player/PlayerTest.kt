/*
 * Checks the player end to end through the UI: a channel, a movie and an episode opening and
 * playing, the zoom modes' surface sizes, and the software-decoding retry. Tests reach
 * OwnTVPlayer's private mpv field by reflection to read its properties, and move time by idling
 * the Robolectric main looper inside until. The keep-screen-on window flag is checked along with
 * isPlaying at each step.
 */
package tv.own.owntv.player

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.own.owntv.AppEnv
import tv.own.owntv.MainActivity
import tv.own.owntv.TestEnv
import tv.own.owntv.enterShell
import tv.own.owntv.stubs.mpv.Mpv
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /** Waits while the main looper runs on (the test clock moves, so Handler, Choreographer and ExoPlayer work proceeds). */
    private fun until(ms: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); condition() }
    /**
     * Substring match, with the same looper-driven wait as until.
     */
    private fun see(text: String, ms: Long = 20_000) = until(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private val player get() = GlobalContext.get().get<OwnTVPlayer>()
    /**
     * Reflection on the private field mpv; it breaks if the field is renamed or does not hold an
     * Mpv.
     */
    private val mpv get() = OwnTVPlayer::class.java.getDeclaredField("mpv").apply { isAccessible = true }.get(player) as Mpv
    /**
     * Infix and binds tighter than !=, so this masks the window flags and is true while
     * FLAG_KEEP_SCREEN_ON is set.
     */
    private val keepOn get() = compose.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    /**
     * Format string with two slots, the media kind and the file name, as in live and 101.ts.
     */
    private val media get() = "${TestEnv.iptv.url}/%s/demo/demo/%s"

    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /** Opens a section, searches [query] and clicks the item titled [item]. */
    private fun open(section: String, query: String, item: String) {
        click(section)
        // Waits for the search field, which appears once the section is open.
        until(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(query)
        until(10_000) { compose.onAllNodes(hasText(item) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click(item)
    }

    private fun playing(url: String) {
        until(10_000) { player.isPlaying.value }
        compose.waitForIdle()
        // Compares the exact URL mpv was given, not just that something plays.
        assertEquals(url, mpv.getProperty("path"))
        assertTrue(keepOn)
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back counts as done once the shell's Settings entry is clickable again.
        until(10_000) { compose.onAllNodes(hasText("Settings") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun channelMovieAndEpisodeOpenThePlayerKeepTheScreenOnUntilPausedOrLeft() {
        compose.enterShell()
        open("Live TV", "Daily", "Daily News HD")
        see("Daily News HD")
        playing(media.format("live", "101.ts"))
        // Pausing must drop the keep-screen-on flag along with isPlaying.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitForIdle()
        assertFalse(player.isPlaying.value)
        assertFalse(keepOn)
        back()
        open("Movies", "Steel", "Steel Harbour")
        see("Steel Harbour")
        playing(media.format("movie", "202.mkv"))
        back()
        open("Series", "Night", "Night Shift")
        see("First Night")
        click("Play")
        see("Night Shift · S1 E1")
        playing(media.format("series", "3301.mp4"))
        // Moving to CREATED stops the activity; the player must then stop, unload the file and
        // clear the flag.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(player.isPlaying.value)
        assertEquals(false, mpv.getProperty("file-loaded"))
        assertFalse(keepOn)
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-land-mdpi")
    fun eachZoomModeSetsTheSurfaceFrame() {
        compose.enterShell()
        open("Live TV", "Daily", "Daily News HD")
        until(10_000) { player.isPlaying.value }
        val root = compose.activity.window.decorView
        // Depth-first search of the view tree for the first MpvSurfaceView.
        fun find(v: View): View? = if (v is MpvSurfaceView) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val w = root.width.toFloat()
        val h = root.height.toFloat()
        // 1280x720 video (16:9) on a 4:3 screen: fitting is width-driven, filling height-driven (cropped).
        val frames = listOf(
            ZoomMode.FIT to (w to w * 9 / 16), ZoomMode.FILL to (h * 16 / 9 to h), ZoomMode.STRETCH to (w to h),
            ZoomMode.ORIGINAL to (1280f to 720f), ZoomMode.FORCE_16_9 to (w to w * 9 / 16), ZoomMode.FORCE_4_3 to (h * 4 / 3 to h),
        )
        // Each pass checks the current mode's frame to within 1.5 px, then taps Zoom for the next
        // mode, so the list must follow the player's cycle order. With a 640 by 480 decor view,
        // FIT expects 640 by 360 and FILL about 853 by 480.
        for ((mode, size) in frames) {
            see(mode.name)
            val s = find(root)!!
            assertEquals("$mode width", size.first, s.width.toFloat(), 1.5f)
            assertEquals("$mode height", size.second, s.height.toFloat(), 1.5f)
            compose.onNodeWithContentDescription("Zoom").performClick()
        }
        compose.onNodeWithContentDescription("Audio").performClick()
        compose.onNodeWithText("aac").performClick() // the stand-in's media names no language
        // The track list closes after a pick, so the label disappears.
        until(5_000) { compose.onAllNodesWithText("aac").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aStreamWithoutFramesIsRetriedOnceInSoftwareThenGivesTheError() {
        compose.enterShell()
        open("Movies", "1984", "1984 Revisited")
        until(10_000) { player.isPlaying.value }
        // Records loadGeneration so reloads can be counted.
        val gen = player.loadGeneration
        assertEquals("mediacodec", mpv.getProperty("hwdec"))
        // Moves test time 7.3 s with no frames; the test expects a reload with hardware decoding
        // off by then.
        ShadowLooper.idleMainLooper(7_300, TimeUnit.MILLISECONDS)
        until(10_000) { player.loadGeneration == gen + 1 && player.isPlaying.value }
        assertEquals("no", mpv.getProperty("hwdec"))
        ShadowLooper.idleMainLooper(7_300, TimeUnit.MILLISECONDS)
        see("Couldn't play this recording. The archived segment may be incomplete or start mid-stream.")
        ShadowLooper.idleMainLooper(7_300, TimeUnit.MILLISECONDS)
        // After the error, another 7.3 s passes with no further reload, so the software retry
        // happens only once.
        assertEquals(gen + 1, player.loadGeneration)
    }
}
