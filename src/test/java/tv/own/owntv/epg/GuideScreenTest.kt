/*
 * Drives the Guide screen of MainActivity under Robolectric with Compose, after AppEnv has set up
 * the app. open() signs into the shell, opens the Guide and waits for loading to end. It then
 * keeps the EpgViewModel and the first channel's source id for later direct calls on DAOs and
 * settings. Tests mix UI actions with writes to Room and DataStore through await, then poll the
 * view model or the screen until it reflects them. Expected figures such as nine guide channels
 * and 72 programmes each come from the catalogue and XMLTV that TestEnv serves.
 */
package tv.own.owntv.epg

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.model.MediaType.LIVE
import tv.own.owntv.enterShell
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.GuideSort
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.waitForText

/** The Guide behind the check, on the provider stand-in's catalogue and XMLTV. */
@RunWith(RobolectricTestRunner::class)
class GuideScreenTest {
    /**
     * Order 0 applies before the activity rule starts MainActivity, so the activity comes up in
     * the prepared environment.
     */
    @get:Rule(order = 0) val env = AppEnv()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: EpgViewModel
    /**
     * This private helper shadows the package-level koin() for this class.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * A getter, so settings are resolved on each use.
     */
    private val settings get() = koin<SettingsRepository>()
    /**
     * Set by open(). Every test calls open() before using sid or vm.
     */
    private var sid = 0L

    /** Idles first (the paused main looper runs the view model's work), then blocks: Room and DataStore run on their own threads. */
    private fun <T> await(block: suspend () -> T): T = compose.waitForIdle().let { runBlocking { block() } }
    /**
     * Substring matching, so text inside longer labels counts.
     */
    private fun shown(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads channel names from view model state, not from the screen, so rows scrolled out of view
     * still count.
     */
    private fun names() = await { vm.state.value.channels.map { it.name } }

    private fun open() {
        compose.enterShell()
        compose.onNode(hasText("Guide") and hasClickAction()).performClick()
        // Waits for the loading text before the first channel, so the test fails if the screen
        // skips its loading state. 30 s leaves room for the first guide import.
        compose.waitForText("Loading guide…")
        compose.waitForText("Daily News HD", 30_000)
        vm = compose.activity.getViewModel()
        // Later DAO calls in the tests address this source.
        sid = vm.state.value.channels[0].sourceId
    }

    @Test fun openingShowsLoadingThenChannelsWithProgrammesAroundNow() {
        open()
        val s = vm.state.value
        assertEquals(9, s.channels.size) // Racing Plus has no guide
        // The window brackets the current time strictly on both sides.
        assertTrue(s.windowStart < s.now && s.now < s.windowEnd)
        val news = vm.programmes.value["dailynews.uk"]!!
        // Every programme held for dailynews.uk overlaps the window: it stops after windowStart
        // and starts before windowEnd.
        assertTrue(news.all { it.stopMs > s.windowStart && it.startMs < s.windowEnd })
        // The programme airing at now is rendered somewhere on screen.
        assertTrue(shown(news.first { it.startMs <= s.now && s.now < it.stopMs }.title))
    }

    @Test fun refreshImportsTheXmltvAndReportsItsStats() {
        open()
        // Empties the source's guide, so the count below can only be reached by a fresh import
        // from Refresh.
        await { koin<EpgDao>().replaceGuide(sid, emptyList(), emptyList()) }
        compose.onNode(hasText("Refresh") and hasClickAction()).performClick()
        // 9 guide channels times 72 programmes each gives 648, the figure the status line must
        // report next.
        compose.waitUntil(30_000) { await { koin<EpgDao>().countProgrammes(listOf(sid)) } == 9 * 72 }
        compose.waitForText("9 guide channels · 648 programmes · 5 catch-up channels · Guide updated")
    }

    @Test fun searchFiltersByNameAndHashFindsDigits() {
        open()
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        field.performTextInput("jazz")
        // The search reaches the view model's channel list, leaving only Jazz Lounge.
        compose.waitUntil(10_000) { names() == listOf("Jazz Lounge") }
        field.performTextClearance()
        field.performTextInput("#")
        // "#" keeps only channels whose name starts with a digit, here 4Music.
        compose.waitUntil(10_000) { names() == listOf("4Music") }
        compose.waitForText("4Music")
    }

    @Test fun guideSortSettingReordersChannels() {
        open()
        // The default sort shows these three first.
        assertEquals(listOf("Daily News HD", "Global Report", "City 24"), names().take(3))
        await { settings.setGuideSort(GuideSort.NAME) }
        // NAME sort is alphabetical: "4Music" leads because a digit sorts before letters, then
        // "Cinema One" and "City 24".
        compose.waitUntil(10_000) { names().take(3) == listOf("4Music", "Cinema One", "City 24") }
        await { settings.setGuideSort(GuideSort.CATCHUP) }
        // CATCHUP sort moves Sport Arena, Kids Planet and Jazz Lounge ahead of City 24.
        compose.waitUntil(10_000) { names().take(6) == listOf("Daily News HD", "Global Report", "Sport Arena", "Kids Planet", "Jazz Lounge", "City 24") }
    }

    @Test fun autoMatchAppliesStrongMatchesAndAcceptingAWeakOneSetsIt() {
        open()
        // Guide channels that no playlist tvg id names: one strong match (Racing Plus), one weak (Jazz Lounge).
        await { koin<EpgDao>().replaceGuide(sid, listOf(
            EpgChannelEntity(sourceId = sid, epgChannelId = "racingplus.uk", displayName = "Racing+ HD"),
            EpgChannelEntity(sourceId = sid, epgChannelId = "jazz.radio", displayName = "Jazz Lounge Radio"),
        ), emptyList()) }
        compose.onNode(hasText("Auto-match") and hasClickAction()).performClick()
        // The weak match is offered for review on screen.
        compose.waitForText("Jazz Lounge Radio")
        val pid = await { settings.activeProfileId.first() }
        // Reads the stored matches for the active profile's LIVE section, keyed by
        // CustomizeKeys.channel.
        fun matches() = await { vm.customize.observe(pid, LIVE).first().epgMatches }
        fun key(name: String) = CustomizeKeys.channel(await { vm.channelDao.findByName(sid, name)!! })
        // Only the strong match is stored. The weak one waits for acceptance.
        assertEquals(mapOf(key("Racing Plus") to "racingplus.uk"), matches())
        // The status line reports 1 applied and 1 left to review.
        assertTrue(shown("Auto-match applied 1, 1 to review"))
        compose.onNode(hasText("Jazz Lounge Radio", substring = true) and hasClickAction()).performClick()
        // Clicking the suggested guide channel stores it for Jazz Lounge.
        compose.waitUntil(10_000) { matches()[key("Jazz Lounge")] == "jazz.radio" }
    }

    @Test fun pastProgrammeOnCatchupChannelPlaysItsCatchupUrl() {
        open()
        // The start of the previous full hour: now is cut down to the hour, then one hour is
        // subtracted. For example, 10:25 gives 09:00.
        val h = vm.state.value.now.let { it - it % 3_600_000L } - 3_600_000L
        compose.onAllNodesWithText("⟲", substring = true).onFirst().performClick() // Daily News HD's last hour
        val player = koin<OwnTVPlayer>()
        compose.waitUntil(10_000) { player.currentUrl != null }
        // The start time is formatted in the catch-up time zone resolved from settings, in the
        // URL's yyyy-MM-dd:HH-mm form.
        val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = await { settings.resolveCatchupTimeZone() } }.format(Date(h))
        // Expects the timeshift path with the demo credentials, 60, the formatted hour and 101.ts.
        assertEquals("${TestEnv.iptv.url}/timeshift/demo/demo/60/$at/101.ts", player.currentUrl)
    }
}
