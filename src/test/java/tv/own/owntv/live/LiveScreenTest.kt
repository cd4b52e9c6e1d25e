/*
 * Drives the Live TV screen of MainActivity with Compose under Robolectric. open() signs in, opens
 * Live TV and takes the LiveViewModel. It copies the view model's Ctx once source ids exist, then
 * waits for the rail to list the "Evening" folder before any test acts. The other helpers rely on
 * vm and c being set this way. Tests combine focus, clicks and typing with direct calls on the
 * view model's DAOs, customizations and settings and on XmlTvImport. until() idles Compose before
 * each check and polls until the screen, the player's url or the account state catches up.
 */
package tv.own.owntv.live

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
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
import tv.own.owntv.AppEnv
import tv.own.owntv.MainActivity
import tv.own.owntv.TestEnv
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.XmlTvImport
import tv.own.owntv.core.model.MediaType.LIVE
import tv.own.owntv.customizeCategories
import tv.own.owntv.enterShell
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.live.LiveKey
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.live.formatCatchupTime
import tv.own.owntv.features.live.railItems
import tv.own.owntv.player.LivePreviewEngine.State
import tv.own.owntv.player.OwnTVPlayer

/** Live TV behind the check, on the provider stand-in's catalogue (demo account: Kids hidden, folder Evening). */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    /**
     * Order 0 applies before the activity rule starts MainActivity.
     */
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Both are set by open(). Tests use them only after calling it.
     */
    private lateinit var vm: LiveViewModel
    private lateinit var c: LiveViewModel.Ctx
    /**
     * A getter, resolved on each use.
     */
    private val player get() = GlobalContext.get().get<OwnTVPlayer>()

    /**
     * Unlike GuideScreenTest's await, this one does not idle Compose first. Callers that need idle
     * go through until().
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { block() } // Room and DataStore run on their own threads
    /**
     * Idles Compose on every poll, so work queued on the paused main looper runs between checks.
     * The limit is 30 s.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); cond() }
    private fun shown(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = until { shown(t) }
    /**
     * Clicks the first node that contains the text.
     */
    private fun click(t: String) = compose.onAllNodesWithText(t, substring = true).onFirst().performClick()
    /** Focuses channel [t] and waits until its pane has settled (Now/Next from the short guide, the preview box): a click on a moving pane is lost. */
    private fun focus(t: String, guide: Boolean = true) { // a TV is in key input mode
        // requestFocusFromTouch takes the window out of touch mode before focusing, so focus
        // behaves as it does under key input.
        compose.runOnUiThread { compose.activity.window.decorView.requestFocusFromTouch() }
        compose.onAllNodes(hasText(t) and hasClickAction()).onFirst().requestFocus()
        // With guide false, the wait ends once the preview leaves IDLE, without needing a Next
        // line.
        until { (!guide || shown("Next: ")) && vm.previewEngine.state.value != State.IDLE }
    }
    /** Opens the channel pane's [button] list that shows [first]. */
    private fun panel(button: String, first: String) {
        compose.onNode(hasText(button) and hasClickAction()).performClick()
        see(first)
    }
    /** Picks [t] in the pane's list that shows [first] first (the pane is short: it scrolls). */
    private fun pick(first: String, t: String) {
        until { compose.onAllNodesWithText(first).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the list whose items include [first] until [t] is composed, so the click can
        // reach it.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(first))).performScrollToNode(hasText(t))
        click(t)
    }
    /**
     * The lookup is in the first source, and a missing name throws.
     */
    private suspend fun ch(name: String) = vm.channelDao.findByName(c.sourceIds[0], name)!!
    /**
     * Passes the active profile id from the Ctx copied in open().
     */
    private fun cust(block: suspend (Long) -> Unit) = await { block(c.profileId) }
    private fun importGuide() = await {
        // Imports the test server's XMLTV into the first source with the demo credentials.
        GlobalContext.get().get<XmlTvImport>().import(c.sourceIds[0], "${TestEnv.iptv.url}/xmltv.php?username=demo&password=demo")
    }

    /** Signs in, opens Live TV (root folders) and takes the screen's view model. */
    private fun open(category: String? = null, wait: String = "Sports ·", signIn: Boolean = true) {
        if (signIn) compose.enterShell()
        compose.onNode(hasText("Live TV") and hasClickAction()).performClick()
        see("Sports ·")
        vm = compose.activity.getViewModel()
        // Waits until sources exist, because c is a one-time copy of ctx.
        until { vm.ctx.value.sourceIds.isNotEmpty() }
        c = vm.ctx.value
        until { await { vm.railItems.first() }.any { it.title == "Evening" } } // the account mirror is done
        // Category headers carry the name followed by " ·".
        category?.let { click("$it ·") }
        see(wait)
    }

    @Test fun railListsDefaultsFoldersAndCustomizedCategories() {
        open()
        // Renames Music to Tunes through the customizeCategories helper.
        compose.customizeCategories("Live TV") { rename("Music", "Tunes") }
        // Goes back to Live TV so the rail picks up the new name.
        compose.onNode(hasText("Live TV") and hasClickAction()).performClick()
        see("Tunes ·")
        val rail = await { vm.railItems.first { r -> r.any { it.title == "Tunes" } } }
        // The fixed entries come first, then the folder, then the remaining visible categories,
        // with Music shown under its new name.
        assertEquals(listOf("All", "Favorites", "History", "Evening", "Sports", "News", "Tunes"), rail.map { it.title })
        // The hidden category is absent from the rail.
        assertFalse(shown("Kids"))
    }

    @Test fun categoryListsItsChannelsInPlaylistOrAlphaOrder() {
        open("Sports", "Racing Plus")
        // Sorts the two names by the vertical position of their first node, which gives on-screen
        // order.
        fun order() = listOf("Racing Plus", "Sport Arena").sortedBy { compose.onAllNodesWithText(it).onFirst().fetchSemanticsNode().positionInRoot.y }
        see("Sports · 2 channels")
        assertFalse(shown("Daily News HD"))
        // Playlist order puts Sport Arena above Racing Plus.
        assertEquals(listOf("Sport Arena", "Racing Plus"), order())
        // The button labelled PLAYLIST switches the sort, and it then reads A–Z.
        click("PLAYLIST")
        see("A–Z")
        // Alphabetical order flips the two.
        until { order() == listOf("Racing Plus", "Sport Arena") }
    }

    @Test fun searchNarrowsTheList() {
        open()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("report")
        see("Global Report")
        // The search hides channels whose names don't contain "report".
        assertFalse(shown("Daily News HD") || shown("Jazz Lounge"))
    }

    @Test fun hiddenChannelIsLeftOutAndRenamedOneShowsItsNewName() {
        open()
        cust {
            // Hides one News channel and renames another through the customization store, keyed by
            // CustomizeKeys.channel.
            vm.customize.setHidden(it, LIVE, CustomizeKeys.channel(ch("Daily News HD")), true)
            vm.customize.rename(it, LIVE, CustomizeKeys.channel(ch("Global Report")), "World Report")
        }
        click("News ·")
        see("World Report")
        // The third News channel is unaffected.
        assertTrue(shown("City 24"))
        assertFalse(shown("Daily News HD") || shown("Global Report"))
    }

    @Test fun favoriteToggleShowsUnderFavoritesAndReachesTheAccount() {
        open("Music", "Jazz Lounge")
        focus("Jazz Lounge")
        // The pane's Favorite button acts on the focused channel.
        compose.onNode(hasText("Favorite") and hasClickAction()).performClick()
        see("Favorited")
        vm.select(LiveKey.Favorites)
        // Two channels: the one just added plus Daily News HD.
        see("Favorites · 2 channels")
        see("Daily News HD")
        // Waits until the favorite reaches the demo account on the account server under this id.
        until { "xc-live-109" in TestEnv.account.account("demo@owntv.test").favorites }
    }

    @Test fun playingAChannelStartsThePlayerAndPutsItUnderHistory() {
        open("Sports", "Sport Arena")
        compose.onNode(hasText("Sport Arena") and hasClickAction()).performClick()
        // The PLAYLIST control disappears once the full-screen player covers the list.
        until { !shown("PLAYLIST") } // the full-screen player
        // The stream url carries the demo credentials and 104.ts.
        assertEquals("${TestEnv.iptv.url}/live/demo/demo/104.ts", player.currentUrl)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        vm.select(LiveKey.History)
        // History holds only the channel just played.
        see("History · 1 channels")
        until { shown("Sport Arena") && !shown("Racing Plus") }
    }

    @Test fun catchupListsPastProgrammesNewestFirstAndPlaysTheTimeshiftUrl() {
        open("News", "Daily News HD")
        importGuide()
        focus("Daily News HD")
        // The view model's own catch-up list is the source of the labels expected in the pane.
        val progs = await { vm.catchupProgrammes(ch("Daily News HD")) }
        // Opens Catch-up and waits for the newest programme's row.
        panel("Catch-up", formatCatchupTime(progs[0].startMs, progs[0].stopMs))
        val now = System.currentTimeMillis()
        assertTrue(progs.size >= 48)
        // Newest first.
        assertEquals(progs.sortedByDescending { it.startMs }, progs)
        // Every entry has started and stopped within the last two days.
        assertTrue(progs.all { it.startMs <= now && it.stopMs > now - 2 * 86_400_000L })
        val p = formatCatchupTime(progs[1].startMs, progs[1].stopMs)
        // Plays the second-newest programme, not the one airing now.
        pick(formatCatchupTime(progs[0].startMs, progs[0].stopMs), p)
        val tz = await { vm.settings.resolveCatchupTimeZone() }
        val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = tz }.format(Date(progs[1].startMs))
        until { player.currentUrl != null }
        // The same timeshift form as in GuideScreenTest, with the start formatted in the catch-up
        // time zone.
        assertEquals("${TestEnv.iptv.url}/timeshift/demo/demo/60/$at/101.ts", player.currentUrl)
    }

    @Test fun pickingAnEpgChannelSetsTheMatchThatCatchupUses() {
        open("News", "Global Report")
        importGuide()
        focus("Global Report")
        // The EPG list opens with 4music.uk at its top.
        panel("EPG", "4music.uk")
        pick("4music.uk", "jazzlounge.us")
        val key = CustomizeKeys.channel(await { ch("Global Report") })
        // The pick is stored as the channel's EPG match for the profile.
        until { vm.custom.value.epgMatches[key] == "jazzlounge.us" }
        // After the pick, catch-up comes from the programmes of jazzlounge.us.
        assertEquals(setOf("Late Jazz", "Blue Notes"), await { vm.catchupProgrammes(ch("Global Report")) }.map { it.title }.toSet())
    }

    @Test fun anEpgMatchPickedHereReachesTheGuide() {
        compose.enterShell()
        compose.onNode(hasText("Guide") and hasClickAction()).performClick()
        see("Daily News HD") // the Guide's first load imports the provider's guide
        assertFalse(shown("Racing Plus")) // no tvg id
        // signIn is false because the shell is already open.
        open("Sports", "Racing Plus", signIn = false)
        // guide is false because Racing Plus has no Now/Next before it is matched.
        focus("Racing Plus", guide = false)
        panel("EPG", "4music.uk")
        pick("4music.uk", "jazzlounge.us")
        // The EPG list closes after the pick.
        until { !shown("4music.uk") }
        compose.onNode(hasText("Guide") and hasClickAction()).performClick()
        // Refresh makes the Guide reload with the new match.
        compose.onNode(hasText("Refresh") and hasClickAction()).performClick()
        see("Racing Plus")
        val guide = compose.activity.getViewModel<EpgViewModel>()
        val row = guide.state.value.channels.first { it.name == "Racing Plus" }
        // The Guide row takes the picked id as its key.
        assertEquals("jazzlounge.us", row.xmlTvKey)
        // The Guide shows the matched channel's programmes under that key.
        assertEquals(setOf("Late Jazz", "Blue Notes"), guide.programmes.value.getValue("jazzlounge.us").map { it.title }.toSet())
    }

    @Test fun previewPlaysTheFocusedChannelInThePane() {
        open("Music", "4Music")
        focus("4Music")
        // Waits for the preview to finish buffering, then requires it to be playing.
        until { vm.previewEngine.state.value != State.BUFFERING }
        assertEquals(State.PLAYING, vm.previewEngine.state.value)
        // A depth-first search through the view tree for the first SurfaceView.
        fun find(v: View): SurfaceView? = v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val box = find(compose.activity.window.decorView)!!
        // The surface is visible and has a nonzero size.
        assertTrue(box.isShown && box.width > 0 && box.height > 0)
    }

    // Edge cases of the rules the jobs rest on.

    @Test fun hiddenCategoryIsLeftOutOfCountsAndSearchUntilShownAgain() {
        open()
        // 8 channels while Kids is hidden. 10 after it is shown again means Kids holds 2.
        see("All · 8 channels")
        // "p" matches Sport Arena. Kids Planet also contains "p" but stays out while its category
        // is hidden.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("p")
        see("Sport Arena")
        assertFalse(shown("Kids Planet"))
        // Unhides Kids through the customizeCategories helper.
        compose.customizeCategories("Live TV") { hide("Kids", false) }
        compose.onNode(hasText("Live TV") and hasClickAction()).performClick()
        see("Kids Planet")
        see("All · 10 channels")
    }

    @Test fun catchupWindowIsAtMostTwoDaysAndTheChannelsOwnDays() {
        open()
        val h = 3_600_000L
        val now = System.currentTimeMillis()
        // Hour-long programmes starting 73, 36 and 12 hours ago, now, and 2 hours ahead, on each
        // of three keys.
        val progs = listOf("dailynews.uk", "kidsplanet.uk", "city24.fr").flatMap { k ->
            listOf(-73, -36, -12, 0, 2).map { EpgProgrammeEntity(sourceId = c.sourceIds[0], channelId = k, startMs = now + it * h, stopMs = now + it * h + h, title = "$it") }
        }
        // Replaces the first source's guide with only these rows.
        await { vm.epgDao.replaceGuide(c.sourceIds[0], emptyList(), progs) }
        fun titles(name: String) = await { vm.catchupProgrammes(ch(name)) }.map { it.title }
        // Expected 0, -12, -36: the +2 programme hasn't started, and the one 73 hours back lies
        // beyond two days.
        assertEquals(listOf("0", "-12", "-36"), titles("Daily News HD")) // 3 days, cut to 2
        assertEquals(listOf("0", "-12"), titles("Kids Planet")) // 1 day
        assertEquals(emptyList<String>(), titles("City 24")) // no catch-up
    }
}
