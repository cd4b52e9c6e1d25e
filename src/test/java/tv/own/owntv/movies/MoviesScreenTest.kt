/*
 * Drives the Movies section of MainActivity under Robolectric through the compose rule, and reads
 * state straight from the MovieViewModel that Koin gives the activity. Each test first calls open,
 * which enters the shell, waits for the account's data to reach the rail and stores vm. The
 * helpers that read vm (pid, movie, focus) work only after that. Database and settings writes go
 * through await, so they run on Dispatchers.IO while waitUntil keeps the main thread pumping.
 */
package tv.own.owntv.movies

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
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
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType.MOVIE
import tv.own.owntv.customizeCategories
import tv.own.owntv.enterShell
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.movies.downloadLabel
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.ResumeMode
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.waitForText

/** Movies behind the check, on the provider stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class MoviesScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity starts
     * and its teardown after the activity closes.
     */
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set by open; any helper that touches it before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: MovieViewModel
    /**
     * Looked up on each read, so it always comes from the Koin context that is current.
     */
    private val player get() = GlobalContext.get().get<OwnTVPlayer>()
    private val pid get() = vm.ctx.value.profileId

    /** Off the main thread, which keeps running: DataStore runs an edit's transform in the caller's context (Main for the app's). */
    private fun <T> await(block: suspend () -> T): T =
        CoroutineScope(Dispatchers.IO).async { block() }.also { d -> until { d.isCompleted } }.let { runBlocking { it.await() } }
    /**
     * Runs waitForIdle before each check so recompositions settle; the 20-second limit makes a
     * stuck condition fail with a timeout instead of hanging.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }
    /**
     * Matches substrings, so text also counts when it sits inside a longer label.
     */
    private fun shown(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Only clickable nodes match, and onFirst takes the first in semantics order, so a plain label
     * with the same words is skipped.
     */
    private fun click(t: String) = compose.onAllNodes(hasText(t) and hasClickAction()).onFirst().performClick()
    /**
     * Reads the first source's rows from the database; first throws NoSuchElementException when no
     * movie has exactly that name.
     */
    private fun movie(name: String) = await { vm.movieDao.allForSource(vm.ctx.value.sourceIds[0]).first { it.name == name } }
    /** Grid order: row, then column. */
    private fun at(t: String) = compose.onAllNodesWithText(t).onFirst().fetchSemanticsNode().positionInRoot.let { it.y * 1e4f + it.x }

    /** Opens Movies (root folder grid), then [folder] if given. */
    private fun open(folder: String? = null) {
        compose.enterShell()
        compose.onNode(hasText("Movies") and hasClickAction()).performClick()
        compose.waitForText("Comedy")
        // Fetched once the Movies screen is up, from the activity's ViewModelStore, which holds
        // the instance the screen uses.
        vm = compose.activity.getViewModel()
        until { vm.railItems.value.any { it.title == "Evening" } } // the account mirror is done
        // With a folder, waits for the FOCUS A TITLE prompt, which the folder view shows before
        // any poster is focused.
        folder?.let { click(it); compose.waitForText("FOCUS A TITLE") }
    }

    /** A TV is in key input mode; then focus goes to the poster. */
    private fun focus(title: String) {
        // requestFocusFromTouch takes the window out of touch mode, so the requestFocus below
        // moves focus as a remote would.
        compose.runOnUiThread { compose.activity.window.decorView.requestFocusFromTouch() }
        compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().requestFocus()
        // Done only when the view model has picked up the focused title, so the billboard then
        // reads from that movie.
        until { vm.selectedMovie.value?.name == title }
    }

    @Test fun rootShowsCategoryFoldersWithCountsHiddenLeftOutRenamedShown() {
        open()
        val all = listOf("Comedy" to 2, "Action" to 2, "Documentary" to 2) // in the account's order
        assertEquals(all, vm.categoryFolders.value.map { it.option.name to it.count })
        // Hides one folder and renames another through the shared customize flow, then reopens
        // Movies so the grid is rebuilt from the new settings.
        compose.customizeCategories("Movies") { hide("Documentary"); rename("Action", "Thrillers") }
        compose.onNode(hasText("Movies") and hasClickAction()).performClick()
        compose.waitForText("Thrillers")
        compose.waitForIdle()
        assertEquals(listOf("Comedy" to 2, "Thrillers" to 2), vm.categoryFolders.value.map { it.option.name to it.count })
        // Neither the hidden name nor the old name may appear anywhere, even as part of a longer
        // text.
        assertFalse(shown("Documentary") || shown("Action"))
    }

    @Test fun folderShowsItsPostersWithSearchAndSort() {
        open("Comedy")
        compose.waitForText("The Lazy Chef")
        assertTrue(shown("Wedding Crashers, Again") && !shown("Steel Harbour"))
        // Position keys weight y by 1e4 and add x, so a smaller key comes earlier in reading
        // order; true means The Lazy Chef comes first, as A–Z gives.
        fun alpha() = at("The Lazy Chef") < at("Wedding Crashers, Again")
        // The sort chip's label shows the current mode, so the test works whichever sort is the
        // saved default.
        val wasAlpha = shown("A–Z")
        assertEquals(wasAlpha, alpha())
        // Clicks the chip to switch the sort, then waits for the two posters to swap places.
        compose.onAllNodesWithText(if (wasAlpha) "A–Z" else "PROVIDER").onFirst().performClick()
        until { alpha() != wasAlpha }
        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        // Lowercase chef must still find The Lazy Chef and drop the other comedy.
        search.performTextReplacement("chef")
        until { !shown("Wedding") }
        assertTrue(shown("The Lazy Chef"))
        search.performTextReplacement("zzz")
        compose.waitForText("No movies found")
    }

    @Test fun focusingAPosterFillsTheBillboard() {
        open("Comedy")
        focus("The Lazy Chef")
        compose.waitForText("A chef who hates cooking")
        // The meta line is the year, two spaces, a bullet, two spaces, then the runtime in hours
        // and minutes.
        assertTrue(shown("2023  •  1h 28m") && shown("Play") && shown("Download"))
    }

    @Test fun favoriteTogglesAndReachesTheAccount() {
        open("Comedy")
        focus("The Lazy Chef")
        // Read once; the checks below pass only because this collection changes as the app syncs.
        val remote = TestEnv.account.account("demo@owntv.test").favorites
        click("Favorite")
        compose.waitForText("Favorited")
        // The favorite reaches the account asynchronously, so the test waits instead of asserting
        // at once.
        until { "xc-vod-204" in remote }
        click("Favorited")
        until { !shown("Favorited") }
        until { "xc-vod-204" !in remote }
    }

    @Test fun downloadShowsProgressThenDownloadedAndAStandInErrorOffersRetry() {
        open()
        // Holds the transfer at a quarter so the progress label can be seen.
        val gate = CountDownLatch(1)
        // Port 0 lets the OS pick a free port, read back from slow.address. The handler declares a
        // 1 MiB body (1 shl 20), writes 256 KiB (1 shl 18), blocks on gate, then writes the
        // remaining 768 KiB (3 shl 18).
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 1L shl 20)
                ex.responseBody.run { write(ByteArray(1 shl 18)); flush(); gate.await(); write(ByteArray(3 shl 18)); close() }
            }
            start()
        }
        // One movie is pointed at the slow server; the other gets a path on the IPTV server that
        // the test expects to fail, shown by Retry download.
        val rows = listOf(
            movie("The Lazy Chef").copy(streamUrl = "http://127.0.0.1:${slow.address.port}/movie/204.mp4"),
            movie("Wedding Crashers, Again").copy(streamUrl = "${TestEnv.iptv.url}/movie/demo/demo/999.mp4"),
        )
        // Writes the changed URLs back before the folder opens, so the grid and downloads use
        // them.
        await { vm.movieDao.upsertAll(rows) }
        click("Comedy")
        compose.waitForText("FOCUS A TITLE")
        focus("Wedding Crashers, Again")
        click("Download")
        compose.waitForText("Retry download")
        focus("The Lazy Chef")
        click("Download")
        // 256 KiB of 1 MiB is 25%, and the label holds there while the server waits on gate.
        compose.waitForText("Downloading 25%")
        // Releases the server's second write so the download can finish.
        gate.countDown()
        compose.waitForText("Downloaded")
        val d = vm.downloadStates.value.getValue(movie("The Lazy Chef").id)
        // The saved file is exactly the declared 1 MiB, so the whole body was written.
        assertEquals(1L shl 20, File(d.filePath).length())
        // stop(0) closes the server without a grace delay.
        slow.stop(0)
    }

    @Test fun playStartsThePlayerOnTheMovieAndProgressTurnsPlayIntoResume() {
        open("Comedy")
        focus("The Lazy Chef")
        assertFalse(shown("Resume"))
        click("Play")
        until { player.isPlaying.value }
        assertEquals("${TestEnv.iptv.url}/movie/demo/demo/204.mp4", player.currentUrl)
        // Runs five seconds of main-looper time so playback makes progress before the player is
        // left.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Resume")
    }

    @Test fun resumeFollowsTheResumeMode() {
        open("Comedy")
        val settings = GlobalContext.get().get<SettingsRepository>()
        /** Plays [m] with [savedMs] saved under [mode]; answers the prompt with [answer]; gives the start position. */
        fun start(m: MovieEntity, savedMs: Long, mode: ResumeMode, answer: String? = null): Long {
            // Writes the mode and a saved position for the current profile before the click, so
            // both are in place when playback starts.
            await { settings.setResumeMode(mode); vm.progressDao.save(PlaybackProgressEntity(0L, pid, MOVIE, m.id, savedMs, 5_000_000L)) }
            // Waits for the view model to see the new mode; clicking earlier could start under the
            // previous one.
            until { vm.resumeMode.value == mode }
            click(m.name)
            answer?.let { compose.waitForText("Start over"); click(it) }
            // Waits until the player is on this movie's URL, so the position read next belongs to
            // it.
            until { player.currentUrl == m.streamUrl }
            // Reads the start position, then goes back and waits for the folder prompt so the next
            // call starts from the same screen.
            return player.position.value.also { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForText("FOCUS A TITLE") }
        }
        val chef = movie("The Lazy Chef")
        // ASK with the Resume answer starts at or past the saved 30 s; Start over starts under 9
        // s.
        assertTrue(start(chef, 30_000L, ResumeMode.ASK, "Resume from 0:30") >= 30_000L)
        assertTrue(start(chef, 30_000L, ResumeMode.ASK, "Start over") < 9_000L)
        assertTrue(start(movie("Wedding Crashers, Again"), 9_000L, ResumeMode.ASK) < 9_000L) // under 10 s: no prompt
        assertTrue(start(chef, 30_000L, ResumeMode.AUTO) >= 30_000L)
        assertTrue(start(chef, 30_000L, ResumeMode.NEVER) < 9_000L)
        // No resume prompt is left on screen after the last run.
        assertFalse(shown("Resume playback?"))
    }

    @Test fun downloadLabelAndMetaLine() {
        // Only status and the two byte counts vary; every other field is filler.
        fun d(s: DownloadStatus, done: Long = 0, total: Long = 0) = DownloadEntity(1, 1, MOVIE, 1, "t", "u", "f", s, done, total)
        // Null gives Download; RUNNING with 512 of 2048 bytes gives 25%, and with a total of 0 it
        // gives 0%.
        assertEquals(
            listOf("Download", "Queued…", "Downloading 25%", "Downloading 0%", "Downloaded", "Retry download"),
            listOf(null, d(DownloadStatus.QUEUED), d(DownloadStatus.RUNNING, 512, 2048), d(DownloadStatus.RUNNING, 512),
                d(DownloadStatus.COMPLETED), d(DownloadStatus.FAILED)).map(::downloadLabel),
        )
        open("Documentary")
        focus("Deep Blue Planet")
        // A runtime under an hour shows minutes only, here 55m.
        compose.waitForText("2018  •  55m")
        focus("1984 Revisited")
        compose.waitForText("2024  •  1h 1m")
        // No rating text reading ★ 0 may appear for these titles.
        assertFalse(shown("★ 0"))
    }
}
