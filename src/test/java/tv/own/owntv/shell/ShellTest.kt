package tv.own.owntv.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.own.owntv.AppEnv
import tv.own.owntv.MainActivity
import tv.own.owntv.TestEnv
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.enterShell
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.shell.MainSection
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.theme.AccentColor
import tv.own.owntv.ui.theme.ThemeMode
import tv.own.owntv.ui.theme.UiZoom
import tv.own.owntv.waitForText
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 makes AppEnv the outer rule, so its setup finishes before the activity rule launches
     * MainActivity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves from Koin's global context, so it only works while the app's Koin graph is started,
     * that is, inside a test after both rules have run.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * Each read blocks the test thread for the repository's current active profile id, so it
     * reflects any profile change made before the read.
     */
    private val pid get() = runBlocking { koin<SettingsRepository>().activeProfileId.first() }
    /**
     * The clickable requirement skips headings that share a tab's title; an action on it still
     * fails if two clickable nodes carry the same text.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and hasClickAction())
    /** The condition reads no UI, so the paused main looper is run between checks. */
    private fun until(ms: Long = 20_000, cond: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); cond() }
    /**
     * Passes once at least one node matches and throws a timeout after 20 s, so it serves both as
     * a wait and as an assertion.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Both texts must belong to the same node, such as a card whose merged semantics hold its
     * title and its formatted count.
     */
    private fun card(title: String, n: Int) = hasText(title) and hasText(formatCount(n))
    /**
     * Reads the file relative to the test's working directory and counts the entries in the array
     * named by key; a missing key throws.
     */
    private fun catalogue(key: String) = JSONObject(File("stubs/iptv-catalogue.json").readText()).getJSONArray(key).length()
    private fun waitForCatalogueCards() {
        waitFor(card("Browse Live", catalogue("channels")))
        waitFor(card("Cinema Hits", catalogue("movies")))
        waitFor(card("Top Shows", catalogue("series")))
    }
    /**
     * Software-draws the whole decor view into a new bitmap; the pixels only match the screen when
     * the test runs under native graphics mode.
     */
    private fun shot(): Bitmap = compose.activity.window.decorView.let { d ->
        Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888).also { d.draw(Canvas(it)) }
    }

    @Test
    fun homeShowsTheCatalogueCountsAndEachFavoriteOnce() {
        compose.enterShell()
        waitForCatalogueCards()
        val mirrored = TestEnv.account.account("demo@owntv.test").json.getJSONArray("favorites").length()
        val favs = koin<FavoriteDao>()
        until { runBlocking { favs.getAllOnce(pid).size } == mirrored }
        val sources = runBlocking { koin<SourceDao>().observeForProfile(pid).first().map { it.id } }
        runBlocking {
            val mine = favs.getAllOnce(pid).map { it.mediaType to it.itemId }
            // Only items that are not yet favorites are picked, so exactly two new rows are added;
            // first throws if every candidate is already a favorite.
            val movie = koin<MovieDao>().allForSource(sources[0]).first { MediaType.MOVIE to it.id !in mine }
            val channel = koin<ChannelDao>().allForSources(sources, 100).first { MediaType.LIVE to it.id !in mine }
            favs.add(FavoriteEntity(pid, MediaType.MOVIE, movie.id))
            favs.add(FavoriteEntity(pid, MediaType.LIVE, channel.id))
        }
        // With, say, 3 mirrored favorites, the card must show the count for 5.
        waitFor(card("My Picks", mirrored + 2))
    }

    @Test
    fun watchingAMoviePutsItUnderRecentlyAdded() {
        compose.enterShell()
        waitFor(hasText("Recently Added"))
        // The title must be absent first, so its later appearance on Home can only come from
        // playing it.
        assertTrue(compose.onAllNodes(hasText("Steel Harbour")).fetchSemanticsNodes().isEmpty())
        tab("Movies").performClick()
        waitFor(hasText("Action") and hasClickAction())
        tab("Action").performClick()
        waitFor(hasText("Steel Harbour") and hasClickAction())
        tab("Steel Harbour").performClick()
        until { koin<OwnTVPlayer>().isPlaying.value }
        // Back must go through the dispatcher on the UI thread to leave the player before the Home
        // tab is clicked.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tab("Home").performClick()
        waitFor(hasText("Steel Harbour"))
    }

    @Test
    fun cardsAndSectionBarOpenTheirSections() {
        compose.enterShell()
        // One matcher per section proves that section is on screen. Guide requires a non-clickable
        // "Guide" text because the tab itself is a clickable "Guide". getValue throws for a
        // section without an entry, so a new MainSection needs one here.
        val shown = mapOf(
            MainSection.HOME to hasText("Browse Live"),
            MainSection.LIVE_TV to hasText("channels", substring = true),
            MainSection.GUIDE to (hasText("Guide") and !hasClickAction()),
            MainSection.MOVIES to hasText("MOVIES ·", substring = true),
            MainSection.SERIES to hasText(" SERIES", substring = true),
            MainSection.SETTINGS to hasText("APPEARANCE"),
        )
        val cards = mapOf("Browse Live" to MainSection.LIVE_TV, "Cinema Hits" to MainSection.MOVIES,
            "Top Shows" to MainSection.SERIES, "My Picks" to MainSection.MOVIES)
        for ((title, section) in cards) {
            tab(title).performClick()
            waitFor(shown.getValue(section))
            // Going back Home after each card makes every card click start from the same screen.
            tab("Home").performClick()
            waitFor(shown.getValue(MainSection.HOME))
        }
        // Visits every section through its tab, last entry first.
        for (s in MainSection.entries.reversed()) {
            tab(s.title).performClick()
            waitFor(shown.getValue(s))
        }
    }

    @Test
    fun goingOfflineShowsTheBanner() {
        compose.enterShell()
        assertTrue(compose.onAllNodes(hasText("offline", substring = true)).fetchSemanticsNodes().isEmpty())
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        // Reports loss of the active network to every registered callback on the UI thread,
        // without changing what the shadow considers active.
        compose.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onLost(net) } }
        compose.waitForText("You're offline")
    }

    /**
     * Native mode is needed so that shot() returns real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeAccentAndZoomChangeWhatTheShellDraws() {
        compose.enterShell()
        waitFor(hasText("Browse Live"))
        val settings = koin<SettingsRepository>()
        val home = tab("Home")
        // Samples the pixel 6 px right of the Home tab's left edge at its vertical centre and
        // compares it exactly with the accent's ARGB value.
        fun tabColour() = home.fetchSemanticsNode().boundsInWindow.let { shot().getPixel(it.left.toInt() + 6, it.center.y.toInt()) }
        // Samples near the bottom-left corner, where only the shell background is expected.
        fun background() = shot().let { Color(it.getPixel(1, it.height - 2)) }
        fun height() = compose.onNode(hasText("Browse Live")).fetchSemanticsNode().size.height.toFloat()
        // The default accent and a dark background (luminance below 0.2) are confirmed first, so
        // each later wait can only pass because of the setting that follows it.
        until(5_000) { tabColour() == AccentColor.ZEE.color.toArgb() }
        assertTrue(background().luminance() < 0.2f)
        val before = height()
        // Custom accent text that does not parse leaves the chosen accent.
        runBlocking { settings.setCustomAccent("not a colour"); settings.setAccent(AccentColor.BLUE) }
        until(5_000) { tabColour() == AccentColor.BLUE.color.toArgb() }
        runBlocking { settings.setThemeMode(ThemeMode.LIGHT) }
        until(5_000) { background().luminance() > 0.8f }
        runBlocking { settings.setUiZoomPercent(UiZoom.MAX) }
        // Passes when the height ratio is within 0.02 of the zoom factor; for a factor of 1.25,
        // ratios from 1.23 to 1.27 pass.
        until(5_000) { kotlin.math.abs(height() / before - UiZoom.factor(UiZoom.MAX)) < 0.02f }
    }

    @Test
    fun exitFinishesTheActivity() {
        compose.enterShell()
        tab("Exit").performClick()
        // Checked right after the click, with no wait, so the activity must have been finished by
        // the time the click returns.
        assertTrue(compose.activity.isFinishing)
    }
}
