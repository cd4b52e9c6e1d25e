package tv.own.owntv.sync

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.own.owntv.AppEnv
import tv.own.owntv.TestEnv
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.XmlTvImport
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.M3uParser
import tv.own.owntv.core.parser.M3uParser.Entry
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.settings.data.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class SourceSyncTest {
    @get:Rule val env = AppEnv()

    private val koin get() = GlobalContext.get()
    private val repo get() = koin.get<SourceRepository>()
    private val channels get() = koin.get<ChannelDao>()
    private val url get() = TestEnv.iptv.url
    /**
     * Loaded once per test instance; the !! fails at construction if the resource is missing from
     * the test classpath.
     */
    private val cat = JSONObject(javaClass.getResourceAsStream("/iptv-catalogue.json")!!.bufferedReader().readText())
    /**
     * Turns the object array under key into a list; o defaults to the catalogue but is also used
     * for nested seasons and episodes.
     */
    private fun list(key: String, o: JSONObject = cat) = o.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * The order must match the six values that counts returns.
     */
    private val keys = listOf("live_categories", "vod_categories", "series_categories", "channels", "movies", "series")

    /**
     * Adds an Xtream source for profile 1 with user "demo"; password and host can be changed to
     * build sources that should fail to sync.
     */
    private suspend fun xtream(password: String = "demo", host: String = url) = repo.addXtreamSource(1, "X", host, "demo", password)
    /**
     * Gives six numbers in the order of keys: LIVE, MOVIE and SERIES category counts from the
     * first emission of each observe, then channel, movie and series rows.
     */
    private suspend fun counts(id: Long) = listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)
        .map { koin.get<CategoryDao>().observe(listOf(id), it).first().size } +
        listOf(channels.countForSourceOnce(id), koin.get<MovieDao>().allForSource(id).size, koin.get<SeriesDao>().allForSource(id).size)

    @Test fun xtreamSyncReportsStagesAndFillsTables() = runBlocking {
        val s = xtream()
        val stages = mutableListOf<String>()
        // Stage labels are collected in the order the progress callback receives them.
        assertEquals(SyncResult.Success, repo.sync(s) { stages += it.label })
        val n = keys.map { list(it).size }
        // The categories label sums the three kinds, so 4 live, 5 VOD and 3 series categories give
        // "Categories: 12".
        assertEquals(listOf("Connecting…", "Categories: ${n[0] + n[1] + n[2]}", "Live channels: ${n[3]}", "Movies: ${n[4]}", "Series: ${n[5]}", "Saving…"), stages)
        assertEquals(n, counts(s.id))
        val c = list("channels").first { it.getInt("catchup_days") > 0 }
        val ch = channels.findByRemote(s.id, c.getString("id"))!!
        // The stored stream URL is the base URL plus /live/, the user, the password and the
        // channel id with .ts.
        assertEquals("$url/live/demo/demo/${c.getInt("id")}.ts" to c.getInt("catchup_days"), ch.streamUrl to ch.catchupDays)
    }

    @Test fun m3uGivesChannelsUnderTheirGroups() = runBlocking {
        val s = repo.addM3uSource(1, "M", "$url/get.php?username=demo&password=demo")
        assertEquals(SyncResult.Success, repo.sync(s) {})
        // Maps category ids to names; both sides are keyed by channel name, and associate keeps
        // only the last of any duplicate names.
        val groups = list("live_categories").associate { it.getString("id") to it.getString("name") }
        val cats = koin.get<CategoryDao>().observe(listOf(s.id), MediaType.LIVE).first().associate { it.id to it.name }
        // Each channel must land under the group named like its catalogue category, with the same
        // catch-up days and remote id; a channel without a category maps to a null group.
        assertEquals(
            list("channels").associate { it.getString("name") to Triple(groups[it.getString("category")], it.getInt("catchup_days"), it.getString("id")) },
            channels.allForSources(listOf(s.id), 100).associate { it.name to Triple(cats[it.categoryId], it.catchupDays, it.remoteId) },
        )
    }

    @Test fun wrongPasswordOrUnreachableHostFails() = runBlocking {
        // The good source is synced first so that rows exist whose survival can be checked after
        // the failures.
        val good = xtream().also { repo.sync(it) {} }
        // The failures cover a wrong password on the good source's own row, a port nothing listens
        // on, an M3U with a bad password and two endpoints that answer in the wrong format.
        val sources = listOf(
            good.copy(password = "wrong"), xtream(host = "http://127.0.0.1:1"), repo.addM3uSource(1, "M", "$url/get.php?username=demo&password=x"),
            // Answers that are not the expected format: a picture for the player API, JSON for a playlist.
            xtream(host = "$url/images"), repo.addM3uSource(1, "M", "$url/player_api.php?username=demo&password=demo"),
        )
        for (s in sources) {
            val r = repo.sync(s) {}
            // The result is the assertion message, so a failure shows what came back.
            assertTrue("$r", r is SyncResult.Failed && r.message.isNotBlank())
        }
        // A failed sync keeps what the last good one stored.
        assertEquals(list("channels").size, channels.countForSourceOnce(good.id))
        // drop(1) skips the wrong-password copy, which shares good.id; the other four never synced
        // successfully and must hold no channels.
        assertEquals(0, sources.drop(1).sumOf { channels.countForSourceOnce(it.id) })
    }

    @Test fun secondSyncReplacesTheSourcesRows() = runBlocking {
        val s = xtream()
        val other = repo.addM3uSource(1, "M", "$url/get.php?username=demo&password=demo")
        repo.sync(s) {}
        repo.sync(other) {}
        val id = list("channels")[0].getString("id")
        val before = channels.findByRemote(s.id, id)!!.id
        // An extra row whose remote id is not in the catalogue, so only a re-sync that removes
        // stale rows brings the counts back to the catalogue's.
        channels.upsertAll(listOf(ChannelEntity(sourceId = s.id, categoryId = null, name = "Gone", logoUrl = null, streamUrl = "x", epgChannelId = null, number = null, remoteId = "gone")))
        assertEquals(SyncResult.Success, repo.sync(s) {})
        assertEquals(keys.map { list(it).size }, counts(s.id))
        // The same remote id must keep its primary key across the re-sync, while the other
        // source's rows stay untouched.
        assertEquals(before, channels.findByRemote(s.id, id)!!.id)
        assertEquals(list("channels").size, channels.countForSourceOnce(other.id))
    }

    @Test fun afterFinalizeCatchupFindsProgrammesByKey() = runBlocking {
        // Profile 1 is the one the source is added under, so the live view model sees it.
        koin.get<SettingsRepository>().setActiveProfile(1)
        val s = xtream()
        repo.sync(s) {}
        koin.get<ImportFinalizer>().finalize(s)
        koin.get<XmlTvImport>().import(s.id, "$url/xmltv.php?username=demo&password=demo")
        // A guide id in mixed case: the key is normalised on both sides.
        val c = list("channels").first { it.getInt("catchup_days") > 0 && it.getString("epg") != it.getString("epg").lowercase() }
        val ch = channels.findByRemote(s.id, c.getString("id"))!!
        assertEquals(c.getString("epg").lowercase(), ch.xmlTvKey)
        val vm = koin.get<LiveViewModel>()
        // Polls up to 200 times, 25 ms apart, running the main looper until the view model's
        // context lists sources; it does not fail on its own if they never appear.
        repeat(200) { if (vm.ctx.value.sourceIds.isEmpty()) { ShadowLooper.idleMainLooper(); Thread.sleep(25) } }
        val now = System.currentTimeMillis()
        val progs = vm.catchupProgrammes(ch)
        // The first programme must cover the current time; first throws if the list is empty.
        assertTrue(progs.first().startMs <= now && now < progs.first().stopMs)
        val shows = c.getJSONArray("shows")
        assertEquals(List(shows.length()) { shows.getString(it) }.toSet(), progs.map { it.title }.toSet())
    }

    @Test fun xtreamClientShortEpgAndEpisodes() = runBlocking {
        val s = xtream()
        val xt = koin.get<XtreamClient>()
        val c = list("channels").first { it.getJSONArray("shows").length() > 1 }
        val shows = c.getJSONArray("shows").let { a -> List(a.length()) { a.getString(it) } }
        val now = System.currentTimeMillis()
        // Asking for 2 entries must give exactly 2, each a catalogue show that has not ended and
        // whose start comes before its stop.
        val epg = xt.shortEpg(s, c.getString("id"), 2)
        assertEquals(2, epg.size)
        assertTrue("$epg", epg.all { it.title in shows && it.stopMs > now && it.startMs < it.stopMs })
        val se = list("series")[0]
        // Episode numbers come from each episode's position in its season's array, starting at 1,
        // not from a field; the sets ignore ordering.
        val want = list("seasons", se).flatMap { season ->
            list("episodes", season).mapIndexed { i, e ->
                listOf(season.getInt("season"), i + 1, e.getString("title"), "$url/series/demo/demo/${e.getInt("id")}.mp4")
            }
        }
        assertEquals(want.toSet(), xt.seriesEpisodes(s, se.getString("id")).map { listOf(it.season, it.episodeNumber, it.title, it.streamUrl) }.toSet())
    }

    @Test fun m3uParserEdgeCases() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id=" News.UK " tvg-name="News, Weather & Sport" group-title="UK, News",News, Weather & Sport HD
            http://h/live/u/p/1.ts
            #EXTINF:-1 tvg-name='Plain Name' tvg-logo=http://h/l.png group-title="",
            http://h/2.ts
            #EXTINF:-1 group-title=" " catchup="default",Third
            #EXTVLCOPT:http-user-agent=x
            http://h/3.ts
        """.trimIndent()
        // Expected parse: quoted values may contain commas; tvg-id is trimmed; a blank title after
        // the comma falls back to tvg-name; tvg-name may be single-quoted and tvg-logo unquoted;
        // an empty or blank group-title gives null; catchup makes the sixth field 1 instead of 0;
        // the #EXTVLCOPT line is skipped, so the next URL still pairs with Third.
        assertEquals(
            listOf(
                Entry("News, Weather & Sport HD", "http://h/live/u/p/1.ts", "News.UK", null, "UK, News", 0, null),
                Entry("Plain Name", "http://h/2.ts", null, "http://h/l.png", null, 0, null),
                Entry("Third", "http://h/3.ts", null, null, null, 1, null),
            ),
            M3uParser.parse(text),
        )
    }
}
