/*
 * Drives the Series section of MainActivity under Robolectric: folders and their series, search
 * and sort, episodes by season, playback with next and previous, auto-play into the next season,
 * favorites and downloads, and a failing episode fetch. open enters the shell, opens Series,
 * stores vm and waits until the folders arrive in the account's order; a series name also opens
 * that series from Drama. Data changes go through await on Dispatchers.IO while the compose rule
 * keeps the main thread running, and player is read from Koin on each use.
 */
package tv.own.owntv.series

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.own.owntv.AppEnv
import tv.own.owntv.MainActivity
import tv.own.owntv.TestEnv
import tv.own.owntv.customizeCategories
import tv.own.owntv.enterShell
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.player.NavState
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.waitForText

/** Series behind the check, on the provider stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SeriesScreenTest {
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set by open; helpers that read it before open throw UninitializedPropertyAccessException.
     */
    private lateinit var vm: SeriesViewModel
    private val player get() = GlobalContext.get().get<OwnTVPlayer>()

    /** Off the main thread, which keeps running: DataStore runs an edit's transform in the caller's context (Main for the app's). */
    private fun <T> await(block: suspend () -> T): T =
        CoroutineScope(Dispatchers.IO).async { block() }.also { d -> until { d.isCompleted } }.let { runBlocking { it.await() } }
    /**
     * Runs waitForIdle before each check; after 20 s the wait fails instead of hanging.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }
    private fun shown(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * i counts clickable matches in semantics order, for screens with several Play buttons; an
     * index past the last match throws.
     */
    private fun click(t: String, i: Int = 0) = compose.onAllNodes(hasText(t) and hasClickAction())[i].performClick()
    /** Grid order: row, then column. */
    private fun at(t: String) = compose.onAllNodesWithText(t).onFirst().fetchSemanticsNode().positionInRoot.let { it.y * 1e4f + it.x }

    /** Opens Series (root folder grid), then [series] from Drama. */
    private fun open(series: String? = null) {
        compose.enterShell()
        compose.onNode(hasText("Series") and hasClickAction()).performClick()
        compose.waitForText("Drama")
        vm = compose.activity.getViewModel()
        until { vm.categoryFolders.value.map { it.option.name } == listOf("Animation", "Drama") } // in the account's order
        // Waiting for Season 2 means the series has opened and its seasons have loaded.
        series?.let { click("Drama"); compose.waitForText(it); click(it); compose.waitForText("Season 2") }
    }

    @Test fun aSeriesWhoseEpisodesCannotBeFetchedSaysSo() {
        open()
        // The !! fails at once if the first source id finds no row.
        val src = await { vm.sourceDao.getById(vm.ctx.value.sourceIds[0])!! }
        await { vm.sourceDao.update(src.copy(url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")) } // the provider is unreachable
        click("Drama")
        compose.waitForText("Night Shift")
        click("Night Shift")
        compose.waitForText("Couldn't load the episodes")
        // The loading text must be gone, not shown next to the error.
        assertFalse(shown("Loading episodes…"))
    }

    @Test fun railAndGridListTheSeriesPerCategoryWithSearchAndSort() {
        open()
        compose.customizeCategories("Series") { rename("Animation", "Cartoons") }
        compose.onNode(hasText("Series") and hasClickAction()).performClick()
        compose.waitForText("Cartoons") // the root grid shows the renamed category
        // Maps folder titles to their keys, so folders are chosen through the view model instead
        // of by clicks.
        val rail = vm.railItems.value.filter { it.key is LiveKey.Folder }.associate { it.title to it.key }
        vm.select(rail.getValue("Cartoons"))
        compose.waitForText("Robot Pals")
        assertFalse(shown("Night Shift"))
        vm.select(rail.getValue("Drama"))
        compose.waitForText("Night Shift")
        assertTrue(shown("Harbour Lights") && !shown("Robot Pals"))
        // The catalogue's order is also A–Z: a renamed row tells the two sorts apart.
        await { vm.seriesDao.upsertAll(listOf(vm.seriesDao.allForSource(vm.ctx.value.sourceIds[0]).first { it.name == "Harbour Lights" }.copy(name = "Tidal Lights"))) }
        // The renamed row shows once the database write reaches the grid.
        compose.waitForText("Tidal Lights")
        // True when Night Shift comes first in reading order, as A–Z gives once Harbour Lights is
        // renamed Tidal Lights.
        fun alpha() = at("Night Shift") < at("Tidal Lights")
        val wasAlpha = shown("A–Z")
        assertEquals(wasAlpha, alpha())
        // The chip's label shows the current sort; clicking it switches the sort, and the wait
        // below expects the two rows to swap.
        compose.onAllNodesWithText(if (wasAlpha) "A–Z" else "PROVIDER").onFirst().performClick()
        until { alpha() != wasAlpha }
        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        // Lowercase night must still find Night Shift and drop Tidal Lights.
        search.performTextReplacement("night")
        until { !shown("Tidal Lights") }
        assertTrue(shown("Night Shift"))
        search.performTextReplacement("zzz")
        compose.waitForText("No series found")
    }

    @Test fun openingASeriesListsItsEpisodesBySeasonInOrder() {
        open("Harbour Lights")
        // Compares on-screen positions, so the order is checked in the layout, not only in the
        // data.
        assertTrue(at("1. Arrival") < at("2. Low Tide") && at("2. Low Tide") < at("3. The Storm"))
        assertFalse(shown("Return"))
        click("Season 2")
        compose.waitForText("1. Return")
        assertTrue(at("1. Return") < at("2. Undertow"))
        assertFalse(shown("Arrival"))
    }

    @Test fun playingAnEpisodeStartsThePlayerOnItsUrl() {
        open("Harbour Lights")
        // Index 1 takes the second clickable Play in semantics order.
        click("Play", 1)
        until { player.currentUrl != null }
        assertEquals("${TestEnv.iptv.url}/series/demo/demo/3102.mp4", player.currentUrl)
        // The episode played has both a previous and a next episode.
        assertEquals(NavState(hasPrev = true, hasNext = true), player.navState.value)
    }

    @Test fun theEndOfASeasonsLastEpisodeContinuesWithTheNextSeasonWhenAutoPlayNextIsOn() {
        open("Harbour Lights")
        /** Plays S1's last episode to its end; gives the URL the player is on then. */
        fun playToTheEnd(autoPlayNext: Boolean): String? {
            // Sets auto-play-next off the main thread before each run.
            await { GlobalContext.get().get<SettingsRepository>().setAutoPlayNext(autoPlayNext) }
            click("Play", 2)
            until { player.isPlaying.value }
            assertTrue(player.currentUrl!!.endsWith("/3103.mp4"))
            // Seeks to 2,519,000 ms on the UI thread; the 2 s of looper time that follow are what
            // this test counts on to reach the episode's end.
            compose.runOnUiThread { player.seekTo(2_519_000L) }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // With auto-play off there is no change to wait for, so it only idles and the URL
            // should stay on the same episode.
            if (autoPlayNext) until { player.currentUrl?.endsWith("/3103.mp4") == false } else compose.waitForIdle()
            // Reads the URL before going back, so it reflects where playback ended.
            return player.currentUrl.also { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        assertTrue(playToTheEnd(false)!!.endsWith("/3103.mp4"))
        // With auto-play on, the end of Season 1 moves on to the first episode of Season 2.
        assertTrue(playToTheEnd(true)!!.endsWith("/3201.mp4"))
        // Back on the series screen, Season 2's episodes now show.
        compose.waitForText("2. Undertow")
    }

    @Test fun favoriteAndDownloadWorkAsInMovies() {
        open("Night Shift")
        click("Favorite")
        compose.waitForText("Favorited")
        until { "xc-series-302" in TestEnv.account.account("demo@owntv.test").favorites }
        click("Download")
        compose.waitForText("Downloaded")
        // single fails unless exactly one download state exists.
        val d = vm.downloadStates.value.values.single()
        // The file on disk must match the total byte count, and the total must be above zero.
        assertTrue(d.totalBytes > 0 && File(d.filePath).length() == d.totalBytes)
    }
}
