/*
 * Robolectric UI tests of the account flow: sign-in errors, the subscription gate, first-time
 * provisioning, retries, relaunch with session restore, profile and history sync, the inbox and
 * sign-out, all run against local stub servers. AppEnv is the outer rule, so the servers and
 * account URL exist before MainActivity launches and the app state is wiped after it closes.
 * Helpers pull singletons from Koin's global context and run suspend DAO calls with runBlocking on
 * the test thread. relaunch swaps activities while Koin, the database and the DataStores persist.
 */
package tv.own.owntv.auth

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import tv.own.owntv.core.auth.HistorySync
import tv.own.owntv.core.auth.SupabaseAuth
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.enterShell
import tv.own.owntv.features.auth.AuthViewModel
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.signIn
import tv.own.owntv.stubs.IptvProviderStub
import tv.own.owntv.waitForText

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * Order 0 wraps the compose rule: its before runs ahead of the activity launch, and its after
     * runs once the activity has closed.
     */
    @get:Rule(order = 0)
    val env = AppEnv()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves from Koin's global context, which exists only after the app has started; the type
     * comes from the reified parameter.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    private fun <T> db(block: suspend () -> T) = runBlocking { block() }
    /**
     * The demo record on the account stub; tests mutate its paid flag and playlist to steer the
     * app.
     */
    private val demo get() = TestEnv.account.account("demo@owntv.test")
    /**
     * single() throws unless exactly one row exists, so each read also asserts the one-source or
     * one-profile state.
     */
    private val source get() = db { koin<SourceDao>().getAllOnce().single() }
    private val profileId get() = db { koin<ProfileDao>().getAllOnce().single().id }
    /**
     * Re-reads the source on every call, so it reflects the source after a re-sync.
     */
    private fun channels() = db { koin<ChannelDao>().countForSourceOnce(source.id) }

    /** Waits on app data; waitForIdle lets the view models' main-thread work run meanwhile. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }

    /** A new MainActivity in the same app: Koin, the database and the DataStores stay, as on a relaunch. */
    /** The activity a relaunch started; closed by the next relaunch and after the test, so no app outlives it. */
    private var relaunched: ActivityScenario<MainActivity>? = null

    /**
     * Closes whichever activity is current, either the rule's original or the previous relaunch,
     * before starting a new one.
     */
    private fun relaunch() {
        (relaunched ?: compose.activityRule.scenario).close()
        relaunched = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun closeRelaunched() { relaunched?.close() }

    @Test
    fun blankWrongAndUnreachableEachShowTheirMessage() {
        compose.waitForText("Sign in")
        compose.onNodeWithText("Sign in").performClick()
        // Submitting empty fields gives the validation message; Back returns to the form.
        compose.waitForText("Enter your email and password")
        compose.onNodeWithText("Back").performClick()
        compose.signIn(password = "wrong")
        compose.waitForText("Wrong email or password")
        compose.onNodeWithText("Back").performClick()
        // With the account server stopped, the same submit must fail on connection rather than on
        // credentials.
        TestEnv.account.stop()
        compose.onNodeWithText("Sign in").performClick() // the fields keep what was typed
        compose.waitForText(SupabaseAuth.NO_CONNECTION)
    }

    @Test
    fun unpaidAccountEndsOnNoSubscriptionAndBackReturnsToLogin() {
        compose.signIn()
        compose.waitForText("No active subscription")
        compose.onNodeWithText("Back to sign in").performClick()
        compose.waitForText("Sign in to your account")
    }

    @Test
    fun accountWithoutPlaylistShowsItsErrorAndRetryUsesTheStoredSession() {
        val acct = TestEnv.account.account("noplaylist@owntv.test").apply { paid = true }
        compose.signIn(acct.email)
        compose.waitForText("No playlist is set on your account")
        // A missing playlist must not create a profile.
        assertEquals(emptyList<Any>(), db { koin<ProfileDao>().getAllOnce() })
        // The retry then succeeds without retyping, using the session stored at sign-in.
        acct.playlist = demo.playlist
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Live TV", 60_000)
    }

    @Test
    fun retryAfterAFailedFirstSyncSyncsOnceTheProviderAnswers() {
        // Binding port 0 and closing it yields a free port with nothing listening, so the first
        // sync fails.
        val port = ServerSocket(0).use { it.localPort }
        demo.paid = true
        demo.playlist = JSONObject(demo.playlist.toString()).put("url", "http://127.0.0.1:$port")
        compose.signIn()
        compose.waitForText("Retry", 30_000)
        // The provider now starts on the exact port the playlist already names.
        val provider = IptvProviderStub().start(port)
        try {
            compose.onNodeWithText("Retry").performClick()
            compose.waitForText("Live TV", 60_000)
            // The provider stub serves 10 live channels, and the wait returns once they are
            // stored.
            until { channels() == 10 }
        } finally { provider.stop() }
    }

    @Test
    fun firstSignInProvisionsProfileAndSourceWithProgressThenEntersShell() {
        compose.waitForText("Sign in")
        // A thread-safe list, because the collector adds stages from the emitting thread while the
        // test thread reads them.
        val stages = CopyOnWriteArrayList<String>()
        val vm = compose.activity.getViewModel<AuthViewModel>()
        // Unconfined runs the collector in the emitting thread without dispatch, so stages are
        // recorded as they are set.
        vm.viewModelScope.launch(Dispatchers.Unconfined) {
            vm.state.collect { (it as? AuthViewModel.AuthState.Provisioning)?.stage?.let { s -> stages += s.label } }
        }
        demo.paid = true
        compose.signIn()
        compose.waitForText("Loading your channels")
        compose.waitForText("Live TV", 60_000)
        val s = source
        // trimEnd('/') lets the stored URL carry a trailing slash.
        assertEquals(listOf(SourceType.XTREAM, TestEnv.iptv.url, "demo"), listOf(s.type, s.url.trimEnd('/'), s.username))
        assertEquals(profileId, s.profileId)
        assertEquals(10, channels())
        assertEquals(profileId, db { koin<SettingsRepository>().activeProfileId.first() })
        // stages.toString() is the failure message, showing every label seen.
        assertTrue(stages.toString(), "Live channels: 10" in stages && stages.last() == "Saving…")
    }

    @Test
    fun relaunchRestoresSessionAndResyncsOnlyAChangedPlaylist() {
        compose.enterShell()
        // Channels are cleared so that a relaunch with an unchanged playlist, which must not
        // re-sync, leaves 0.
        db { koin<ChannelDao>().clearSource(source.id) } // only a re-sync brings them back
        relaunch()
        compose.waitForText("PREMIUM") // the stored session passed the subscription check again
        assertEquals(0, channels())
        // Switching the playlist to an M3U URL counts as a change, so the next relaunch re-syncs
        // and the source type becomes M3U.
        demo.playlist = JSONObject(demo.playlist.toString()).put("type", "m3u")
            .put("url", "${TestEnv.iptv.url}/get.php?username=demo&password=demo&type=m3u_plus")
        relaunch()
        compose.waitForText("Live TV", 60_000)
        until { channels() > 0 }
        assertEquals(SourceType.M3U, source.type)
    }

    @Test
    fun offlineWithALibraryEntersOnIt() {
        compose.enterShell()
        // The account server is gone, but the stored library lets the app still open on Home.
        TestEnv.account.stop()
        relaunch()
        compose.waitForText("Live TV")
    }

    @Test
    fun profileSyncAppliesFavoritesCategoryOrderHiddenAndFolders() {
        compose.enterShell()
        val pid = profileId
        val sid = source.id
        val folders = koin<FavoriteFolderStore>()
        // Folders arriving serves as the sign that the profile sync has been applied before the
        // other data is checked.
        until { db { folders.observe(pid).first() }.isNotEmpty() }
        // !! makes the test fail if the channel with that remote id was not synced.
        val ch = { id: String -> db { koin<ChannelDao>().findByRemote(sid, id)!!.id } }
        val favs = db { koin<FavoriteDao>().getAllOnce(pid) }
        // Sorting makes the check order-free: exactly one favourite for each media type.
        assertEquals(listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES), favs.map { it.mediaType }.sorted())
        assertTrue(favs.any { it.itemId == ch("101") })
        val live = db { koin<CustomizationStore>().observe(pid, MediaType.LIVE).first() }
        // Category keys join the source id and a category id with a colon; synced order puts
        // category 2 first.
        assertEquals(listOf("$sid:2", "$sid:1"), live.categoryKeyOrder)
        assertTrue("$sid:3" in live.hiddenCategories)
        val evening = db { folders.observe(pid).first() }.single()
        assertEquals("Evening" to ch("102"), evening.name to evening.items.first { it.mediaType == MediaType.LIVE }.itemId)
    }

    @Test
    fun historySyncKeepsTheNewerOfLocalAndRemote() {
        compose.enterShell()
        val pid = profileId
        val movie = db { koin<MovieDao>().findByRemote(source.id, "201")!!.id }
        val progress = koin<ProgressDao>()
        val row = { db { progress.get(pid, MediaType.MOVIE, movie) } }
        until { row() != null }
        val remote = row()!!
        assertEquals(600_000L, remote.positionMs)
        // A local row one unit newer keeps its 5 000 ms after the pull; one unit older is
        // overwritten by the remote 600 000 ms.
        for ((shift, expected) in listOf(1L to 5_000L, -1L to 600_000L)) {
            db { progress.save(remote.copy(positionMs = 5_000, updatedAt = remote.updatedAt + shift)) }
            db { koin<HistorySync>().pull(pid) }
            assertEquals(expected, row()!!.positionMs)
        }
    }

    @Test
    fun inboxListsNotificationsAndMarkingOneReadClearsTheDot() {
        compose.enterShell()
        // Counts the unread markers in the unmerged tree, where tagged children stay visible.
        val dot = { compose.onAllNodesWithTag("Unread", useUnmergedTree = true).fetchSemanticsNodes().size }
        compose.waitUntil(20_000) { dot() == 1 }
        compose.onNodeWithText("\uD83D\uDD14").performClick()
        compose.waitForText("Maintenance")
        compose.onNodeWithText("Welcome to OwnTV").performClick()
        // Waits for both the dot to disappear and the stub to record notification n-1 as read.
        compose.waitUntil(20_000) { dot() == 0 && "n-1" in demo.readNotifications }
    }

    @Test
    fun signOutReturnsToLoginAndDropsSourcesProfilesAndActiveProfile() {
        compose.enterShell()
        compose.onNodeWithText("Settings").performClick()
        // performScrollTo is needed because Sign out can sit below the visible part of Settings.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitForText("Sign in to your account")
        assertEquals(emptyList<Any>(), db { koin<SourceDao>().getAllOnce() + koin<ProfileDao>().getAllOnce() })
        // activeProfileId reads -1 once sign-out has cleared it.
        assertEquals(-1L, db { koin<SettingsRepository>().activeProfileId.first() })
    }
}
