/*
 * Checks that Settings choices survive a restart and take effect, that category customizations
 * apply and can be undone, and that backup export, inspect, restore and sign-out work. restart
 * closes the activity, either stopping Koin or clearing the database and the test environment,
 * then calls OwnTVApp.onCreate and launches a new ActivityScenario, which later steps reach
 * through scenario. Helpers read Koin singletons on each call, so they see the restarted graph,
 * and db runs DAO calls with runBlocking on the calling thread. after closes that scenario and
 * restores the time zone that one test changes.
 */
package tv.own.owntv.settings

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import tv.own.owntv.AppEnv
import tv.own.owntv.MainActivity
import tv.own.owntv.OwnTVApp
import tv.own.owntv.TestEnv
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.XmlTvImport
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.customizeCategories
import tv.own.owntv.enterShell
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.ZoomMode
import tv.own.owntv.stubs.mpv.Mpv
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.TimeZone
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity starts.
     */
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /** Waits while the main looper runs on (the test clock moves, so Handler, Choreographer and ExoPlayer work proceeds). */
    private fun until(ms: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(ms) { compose.waitForIdle(); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); condition() }
    /**
     * Substring match, polling through until so the looper moves between checks.
     */
    private fun see(text: String, ms: Long = 20_000) = until(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Set only by restart; while null, the compose rule's own activity is the current one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Captured when the test instance is made, so after can put it back.
     */
    private val tz = TimeZone.getDefault()

    /**
     * Closes the scenario that restart launched, if any, and restores the saved default time zone.
     */
    @After fun after() { scenario?.close(); TimeZone.setDefault(tz) }

    /**
     * Resolves from the current Koin context on each call, so it follows restarts.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * Blocks the calling thread until the block returns; the main looper does not run meanwhile.
     */
    private fun <T> db(block: suspend () -> T) = runBlocking { block() }
    /**
     * single fails unless exactly one profile exists.
     */
    private val profileId get() = db { koin<ProfileDao>().getAllOnce().single().id }
    private val player get() = koin<OwnTVPlayer>()
    /**
     * Reflection on OwnTVPlayer's private mpv field to read one mpv property.
     */
    private fun prop(name: String) = (OwnTVPlayer::class.java.getDeclaredField("mpv").apply { isAccessible = true }.get(player) as Mpv).getProperty(name)
    /**
     * Falls back to filesDir when getExternalFilesDir returns null.
     */
    private val backups get() = ApplicationProvider.getApplicationContext<OwnTVApp>().let { File(it.getExternalFilesDir(null) ?: it.filesDir, "backups") }

    private fun nodes(m: SemanticsMatcher) = compose.onAllNodes(m and hasClickAction())
    private fun waitFor(m: SemanticsMatcher) = until(20_000) { nodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String, index: Int = 0, m: SemanticsMatcher = hasText(text)) {
        waitFor(m)
        // A negative index takes the last match. Scrolling is tried first and any failure is
        // ignored, since not every node sits in a scrollable container.
        nodes(m).let { if (index < 0) it.onLast() else it[index] }.apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun section(name: String) = click(name)
    private fun search(query: String, item: String) {
        waitFor(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(query)
        waitFor(hasText(item))
    }
    /** Whether the clickable [a] comes before [b] in its list. */
    private fun before(a: String, b: String): Boolean {
        waitFor(hasText(a))
        // Of the clickable nodes that hold either text, the first in semantics order decides: true
        // when its text is a.
        return nodes(hasText(a) or hasText(b)).fetchSemanticsNodes().first().config[SemanticsProperties.Text].any { it.text == a }
    }
    /**
     * Polls for up to 5 s until the repository read returns value.
     */
    private fun <T> saved(value: T, read: suspend SettingsRepository.() -> T) = until(5_000) { db { koin<SettingsRepository>().read() } == value }
    private fun movieProgress() = db { koin<ProgressDao>().observeForType(profileId, MediaType.MOVIE).first() }
    private fun favoriteTypes() = db { koin<FavoriteDao>().getAllOnce(profileId).map { it.mediaType }.toSet() }
    /**
     * Counts the entries in what the resolver still holds as pending.
     */
    private fun pending() = db { koin<UserDataResolver>().pending().length() }

    /** Closes the app and starts it again (new Koin, activity and view models); [fresh] also wipes its data, as a reinstall. */
    private fun restart(fresh: Boolean = false) {
        (scenario ?: compose.activityRule.scenario).close()
        // clearAllTables runs on another thread because Room refuses to run it on the main thread;
        // join waits for it to finish.
        if (fresh) { thread { koin<OwnTVDatabase>().clearAllTables() }.join(); TestEnv.reset(); TestEnv.start() } else stopKoin()
        // Calls the Application's onCreate directly to rebuild its graph as a new process would.
        ApplicationProvider.getApplicationContext<OwnTVApp>().onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Only a normal restart waits for Live TV; after a fresh one, the caller enters the shell
        // itself.
        if (!fresh) see("Live TV", 60_000)
    }

    @Test
    fun appearanceBrowsingResumeAndTimeZoneSurviveARestartAndApply() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // +05:30, so device time and UTC differ
        compose.enterShell()
        // Measures the Settings tab so the text size change can be checked as a ratio.
        val tab = { nodes(hasText("Settings")).onFirst().fetchSemanticsNode().size.height.toFloat() }
        val tabHeight = tab()
        section("Settings")
        click("Light"); click("Green"); click("+"); click("+")
        click("Alpha", 0); click("Playlist", 1)
        compose.onNodeWithText("Time zone").performScrollTo() // chip rows scroll sideways only
        click("Auto"); click("Utc")
        // Waits until the time zone choice is stored, so the restart reads it.
        saved(SettingsRepository.CatchupTimezone.UTC) { catchupTimezone.first() }
        until(20_000) { movieProgress().isNotEmpty() } // The Long Chase at 10 min, from the account's history
        restart()
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        assertEquals(0xFFF3F3F6.toInt(), shot.getPixel(shot.width - 2, shot.height - 2)) // light background
        assertTrue((0 until shot.height step 2).any { y -> (0 until shot.width step 2).any { shot.getPixel(it, y) == 0xFF30C85E.toInt() } })
        // After the two + taps, the tab is about 1.1 times its first height, within 0.03.
        assertEquals(1.1f, tab() / tabHeight, 0.03f)
        section("Live TV")
        search("e", "Daily News HD")
        // The sort chosen before the restart puts Cinema One before Daily News HD.
        assertTrue(before("Cinema One", "Daily News HD"))
        val sourceId = db { koin<SourceDao>().getAllOnce().single().id } // the guide, as the Guide's Refresh loads it
        db { koin<XmlTvImport>().import(sourceId, "${TestEnv.iptv.url}/xmltv.php?username=demo&password=demo") }
        until { // leave touch mode: focus opens the channel pane (again if the list redraws under it)
            scenario!!.onActivity { it.window.decorView.requestFocusFromTouch() }
            nodes(hasText("Daily News HD")).onFirst().requestFocus()
            nodes(hasText("Catch-up")).fetchSemanticsNodes().isNotEmpty()
        }
        // The pane has settled (Now/Next from the short guide, the preview box): a click on a moving pane is lost.
        until { compose.onAllNodesWithText("Next: ", substring = true).fetchSemanticsNodes().isNotEmpty() && koin<LivePreviewEngine>().state.value != LivePreviewEngine.State.IDLE }
        click("Catch-up")
        // Clicks the first clickable text that holds a colon.
        click(":", m = hasText(":", substring = true))
        until(10_000) { player.isPlaying.value }
        assertTrue(prop("path").toString(), prop("path").toString().endsWith("-00/101.ts")) // programmes start on the UTC hour
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        section("Movies")
        search("ha", "Steel Harbour")
        // The movie list's sort also holds after the restart.
        assertTrue(before("The Long Chase", "Steel Harbour"))
        click("The Long Chase")
        until(10_000) { player.isPlaying.value }
        // Playback resumes at or past the account's 10-minute position, 600,000 ms.
        assertTrue(player.position.value >= 600_000L)
    }

    @Test
    fun playerSettingsAndRefreshAtStartSurviveARestartAndApply() {
        compose.enterShell()
        section("Settings")
        click("Refresh Demo IPTV at start")
        click("Video player")
        click("Hardware decoding"); click("HDR"); click("DEU"); click("FRA", 1); click("+"); click("+", 1); click("Surround sound"); click("Fill")
        // Waits until Fill is stored as the default zoom before restarting.
        saved("FILL") { defaultZoom.first() }
        val source = db { koin<SourceDao>().getAllOnce().single() }
        // Empties the movies, so the wait below passes only if the refresh at start fills them
        // again.
        db { koin<MovieDao>().clearSource(source.id) }
        restart()
        until(30_000) { db { koin<MovieDao>().allForSource(source.id) }.isNotEmpty() }
        section("Movies")
        search("Steel", "Steel Harbour")
        click("Steel Harbour")
        until(10_000) { player.isPlaying.value }
        // Each mpv property must match the choice made before the restart, read in the order of
        // the names.
        assertEquals(
            listOf("no", "no", "deu", "fra", "1.1", "0.05", "stereo"),
            listOf("hwdec", "target-colorspace-hint", "alang", "slang", "sub-scale", "audio-delay", "audio-channels").map(::prop),
        )
        // The player also starts in the chosen zoom mode.
        assertEquals(ZoomMode.FILL, player.zoomMode.value)
    }

    @Test
    fun customizeCategoriesHidesAndRenamesWhatLiveTvAndMoviesShowUntilUndone() {
        compose.enterShell()
        fun absent(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
        compose.customizeCategories("Live TV") { hide("Music") }
        compose.customizeCategories("Movies") { rename("Action", "Thrillers") }
        section("Live TV")
        see("Sports ·")
        assertTrue(absent("Music"))
        section("Movies")
        see("Thrillers")
        assertTrue(absent("Action"))
        // Passing false undoes the hide.
        compose.customizeCategories("Live TV") { hide("Music", false) }
        // Renaming to a blank string brings back the original name.
        compose.customizeCategories("Movies") { rename("Action", " ") }
        section("Live TV")
        see("Music")
        section("Movies")
        see("Action")
        assertTrue(absent("Thrillers"))
    }

    @Test
    fun exportWritesTheChosenSectionsInspectShowsThemAndABrokenFileGivesTheError() {
        compose.enterShell()
        section("Settings")
        click("Backup & restore")
        // Each toggle is matched by its label together with Include; switching these four leaves
        // only Favorites and Watch history in the file, as checked below.
        for (s in listOf("Settings", "Favorite folders", "Customizations", "Resume positions")) click(s, m = hasText(s) and hasText("Include"))
        click("Export")
        see("Saved to")
        click("Inspect")
        see("RESTORE FROM OWNTV-BACKUP-")
        // Lists the sections that have a Restore control in the inspect view, in the enum's order.
        val shown = BackupManager.Section.entries.map { it.label }.filter { nodes(hasText(it) and hasText("Restore")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Favorites", "Watch history"), shown)
        // Writes a file that is not JSON backup data into the backups folder.
        File(backups, "broken.json").writeText("not a backup")
        click("Cancel")
        click("broken.json")
        // The error message names the file that could not be read.
        see("broken.json is not a readable OwnTV backup")
    }

    @Test
    fun restoreOnAFreshInstallAppliesWhatResolvesKeepsTheRestPendingUntilASyncThenSignOut() {
        compose.enterShell()
        // Waits for favorites of all three media types and a movie position to arrive from the
        // account before exporting.
        until(20_000) { favoriteTypes().size == 3 && movieProgress().isNotEmpty() }
        section("Settings")
        click("Backup & restore")
        for (s in listOf("Settings", "Favorite folders", "Customizations", "Watch history")) click(s, m = hasText(s) and hasText("Include"))
        click("Export")
        see("Saved to")
        // Starts as a fresh install, with the database and test environment wiped.
        restart(fresh = true)
        compose.enterShell("m3u@owntv.test") // live channels only: the movie and series wait
        section("Settings")
        click("Backup & restore")
        click("Inspect")
        // -1 picks the last Restore button.
        click("Restore", -1)
        see("Restored")
        // Only the live favorite can be matched now; the rest stays pending.
        assertEquals(setOf(MediaType.LIVE), favoriteTypes())
        assertEquals(3, pending()) // the movie and series favorites, the movie position
        // Gives the account an Xtream playlist, so the next start can load the movies and series
        // that the pending items need.
        TestEnv.account.account("m3u@owntv.test").playlist = JSONObject()
            .put("name", "Demo IPTV").put("type", "xtream").put("url", TestEnv.iptv.url).put("username", "demo").put("password", "demo")
        restart()
        // Waits until every pending item has resolved against the refreshed catalogue.
        until(60_000) { pending() == 0 }
        assertEquals(3, TestEnv.account.account("m3u@owntv.test").favorites.size) // so the next start's ProfileSync keeps them
        until(20_000) { favoriteTypes() == setOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES) }
        // The restored position is 600,000 ms, the 10 minutes that were in the backup.
        assertEquals(600_000L, movieProgress().single().positionMs)
        section("Settings")
        click("Sign out")
        // Signing out returns to the Sign in screen.
        see("Sign in")
    }
}
