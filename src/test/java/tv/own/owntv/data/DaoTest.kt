/*
 * Exercises the Room DAOs resolved from Koin against rows that each test inserts itself. AppEnv is
 * the rule that prepares the environment before any DAO is resolved. The top-level helpers are
 * shared with other tests in this package: koin() resolves from the global Koin context, rows()
 * drains the first page of a PagingSource, and ch() builds compact ChannelEntity rows. Each test
 * writes through insert, upsert and replace calls, then reads back through suspend queries, the
 * first emission of flows and paging sources. That way the assertions pin down filtering, ordering
 * and counts.
 */
package tv.own.owntv.data

import androidx.paging.PagingSource
import androidx.paging.PagingSource.LoadResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppEnv
import tv.own.owntv.core.database.dao.*
import tv.own.owntv.core.database.entity.*
import tv.own.owntv.core.model.DownloadStatus.COMPLETED
import tv.own.owntv.core.model.MediaType.*

internal inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/**
 * Loads one refresh page of up to 50 rows from the start (null key). The result is cast to Page,
 * so an Error or Invalid result throws ClassCastException. Lists longer than 50 rows come back
 * cut.
 */
internal fun <T : Any> PagingSource<Int, T>.rows() =
    runBlocking { (load(PagingSource.LoadParams.Refresh(null, 50, false)) as LoadResult.Page).data }

/**
 * The stream url is "u" plus the id, and catchupDays equals the id, so the catch-up maximum for a
 * source follows from which ids it holds. The source defaults to 1.
 */
internal fun ch(id: Long, cat: Long?, name: String, key: String?, remote: String, src: Long = 1, tmdb: String? = null) =
    ChannelEntity(id, src, cat, name, null, "u$id", key, null, remote, tmdbId = tmdb, catchupDays = id.toInt())

/** The DAOs of DatabaseModule's database (Koin), on rows the tests insert. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    // The rule applies before each test, and every DAO below is resolved only inside a test, after
    // the rule has run.
    @get:Rule val env = AppEnv()

    // Lazy, so Koin is first queried when a test touches the DAO rather than when the class is
    // constructed before the rule applies.
    private val c by lazy { koin<ChannelDao>() }

    @Test fun channelsWithGuideOverlapHashFilterAndCounts() = runBlocking<Unit> {
        // Channels 1–3 have xmlTv keys and sit in category 10 or in none. Channels 4–7 sit in
        // category -4 with null keys and tmdb ids "7", "7", "" and null. Channel 8 belongs to
        // source 2. The key " News.UK " has spaces and capitals, yet the expectations below treat
        // channel 1 as matching programmes stored under "news.uk".
        c.upsertAll(listOf(
            ch(1, 10, "News One", " News.UK ", "2"), ch(2, 10, "2 Sport", "sport", "1"), ch(3, null, "Loose", "loose", "3"),
            ch(4, -4, "A", null, "4", tmdb = "7"), ch(5, -4, "B", null, "5", tmdb = "7"),
            ch(6, -4, "News", null, "6", tmdb = ""), ch(7, -4, "NEWS", null, "7"), ch(8, 20, "Other", "sport", "8", src = 2),
        ))
        val epg = koin<EpgDao>()
        fun p(key: String, from: Long, to: Long) = EpgProgrammeEntity(sourceId = 1, channelId = key, startMs = from, stopMs = to, title = key)
        // This first guide holds only channel "x" and a programme at 1–2. The second replaceGuide
        // for the same source must drop both, since channelsForSources later lists only a and b
        // and countProgrammes expects 3.
        epg.replaceGuide(1, listOf(EpgChannelEntity(1, "x", "x")), listOf(p("sport", 1, 2)))
        epg.replaceGuide(1, listOf(EpgChannelEntity(1, "b", "B"), EpgChannelEntity(1, "a", "a")),
            listOf(p("news.uk", 50, 100), p("sport", 150, 250), p("loose", 200, 300)))
        // Returns only channel ids, for source 1 and a limit of 10.
        suspend fun guide(from: Long, to: Long, q: String?) = c.channelsWithGuide(listOf(1), from, to, q, 10).map { it.id }
        // The 100–200 window keeps only sport (150–250). news.uk stops exactly at 100 and loose
        // starts exactly at 200, so programmes that merely touch the window edges are left out.
        assertEquals(listOf(2L), guide(100, 200, null))
        // The order 2, 1, 3 follows the remote ids "1", "2", "3". It is neither id order nor name
        // order.
        assertEquals(listOf(2L, 1L, 3L), guide(0, 1000, null))
        // "#" keeps only channel 2, the one whose name begins with a digit.
        assertEquals(listOf(2L), guide(0, 1000, "#"))
        // "NEWS" matches "News One" regardless of case. Channels 6 and 7, named News and NEWS, are
        // absent because they have no key and no guide rows.
        assertEquals(listOf(1L), guide(0, 1000, "NEWS"))
        // The same rule applies here: only sport overlaps 100–200 once touching edges are
        // excluded.
        assertEquals(listOf("sport"), epg.programmesInWindow(listOf(1), listOf("news.uk", "sport", "loose"), 100, 200).map { it.title })
        // The window 0–60 overlaps news.uk at 50–100.
        assertEquals(listOf("news.uk"), epg.programmesForChannel(listOf(1), "news.uk", 0, 60).map { it.title })
        // a comes before b although b was stored first.
        assertEquals(listOf("a", "b"), epg.channelsForSources(listOf(1)).map { it.epgChannelId })
        // 3 counts only the programmes from the second replaceGuide.
        assertEquals(3, epg.countProgrammes(listOf(1)))

        // Category -4 holds four channels but is expected to count 2. Channels 4 and 5 share tmdb
        // id "7", and 6 and 7 have names differing only in case. Channel 3 has no category and
        // gets no entry, and source 2 is not asked for.
        assertEquals(mapOf(10L to 2, -4L to 2), c.categoryCounts(listOf(1)).first().associate { it.categoryId to it.count })
        // 8 channels across both sources minus channels 1 and 2 of category 10 gives 6. Channel 3,
        // which has no category, is still counted.
        assertEquals(6, c.countAllExcluding(listOf(1, 2), listOf(10)).first())
        // With nothing excluded, all 8 rows count, including the -4 rows that categoryCounts
        // merged.
        assertEquals(8, c.countAllExcluding(listOf(1, 2), emptyList()).first())
        // Lookup ignores surrounding spaces and case: "  news one " finds channel 1.
        assertEquals(1L, c.findByName(1, "  news one ")?.id)
        // Channels 3, 4, 5 lead the first page, ahead of the lower ids 1 and 2.
        assertEquals(listOf(3L, 4L, 5L), c.pagingAll(listOf(1)).rows().take(3).map { it.id })
        // Several names contain "o", and the limit of 2 keeps channels 2 and 3.
        assertEquals(listOf(2L, 3L), c.searchList("o", listOf(1), 2).map { it.id })
        // catchupDays equals the id, and source 1 holds ids up to 7. Channel 8 belongs to source
        // 2.
        assertEquals(7, c.maxCatchupDays(listOf(1)))
        // A source with no channels yields null, not 0.
        assertNull(c.maxCatchupDays(listOf(9)))
        c.setXmlTvKey(3, "sport")
        // Channel 3 now shares the "sport" key, so the 100–200 window that earlier found only
        // channel 2 finds both.
        assertEquals(listOf(2L, 3L), guide(100, 200, null))
    }

    @Test fun favoritesAndHistoryJoinByProfileAndType() = runBlocking<Unit> {
        c.upsertAll(listOf(ch(1, 10, "News", null, "1"), ch(2, 10, "Sport", null, "2")))
        val m = koin<MovieDao>(); val s = koin<SeriesDao>(); val fav = koin<FavoriteDao>(); val h = koin<HistoryDao>()
        m.upsertAll(listOf(MovieEntity(1, 1, 5, "m1", "Film", "u"), MovieEntity(2, 1, 5, "m2", "Other", "u")))
        s.upsertAll(listOf(SeriesEntity(1, 1, 5, "s1", "Show")))
        s.upsertEpisodes(listOf(EpisodeEntity(1, 1, 1, "e1", 1, 1, "Ep", "u")))
        // Favorites are keyed by profile, media type and item id. Profile 1 has live 1, movie 2
        // and series 1, and profile 2 has live 2.
        listOf(FavoriteEntity(1, LIVE, 1), FavoriteEntity(1, MOVIE, 2), FavoriteEntity(1, SERIES, 1), FavoriteEntity(2, LIVE, 2)).forEach { fav.add(it) }
        // Only profile 1's LIVE favorite shows. Item id 2 favorited as a movie, and profile 2's
        // live 2, stay out of the channel list.
        assertEquals(listOf(1L), c.pagingFavorites(1).rows().map { it.id })
        assertEquals(1, c.countFavorites(1).first())
        assertEquals(listOf(2L), m.pagingFavorites(1, null, true).rows().map { it.id })
        assertEquals(listOf(1L), s.pagingFavorites(1, null, false).rows().map { it.id })
        assertEquals(listOf(2L), fav.observeFavoriteIds(1, MOVIE).first())
        fav.remove(1, LIVE, 1)
        // Removing the only live favorite of profile 1 brings its count to 0.
        assertEquals(0, c.countFavorites(1).first())

        h.record(WatchHistoryEntity(1, LIVE, 2, lastWatchedAt = 5))
        h.record(WatchHistoryEntity(1, LIVE, 1, lastWatchedAt = 9))
        h.record(WatchHistoryEntity(1, EPISODE, 2))
        // Newest first: channel 1 (watched at 9) comes before channel 2 (watched at 5). The
        // EPISODE entry does not join the channel list.
        assertEquals(listOf(1L, 2L), c.recentlyWatched(1, 10).first().map { it.id })
        h.record(WatchHistoryEntity(1, LIVE, 2, lastWatchedAt = 20))
        // Recording channel 2 again at 20 moves it ahead of channel 1.
        assertEquals(listOf(2L, 1L), c.pagingHistory(1).rows().map { it.id })
        // The count stays 2, so the repeat record for profile 1, LIVE, item 2 did not add a second
        // row.
        assertEquals(2, h.count(1, LIVE).first())

        val pr = koin<ProgressDao>()
        // Two saves for the same profile, type and item leave a single row with the later
        // position, 20.
        listOf(10L, 20L).forEach { pr.save(PlaybackProgressEntity(profileId = 1, mediaType = MOVIE, itemId = 1, positionMs = it, durationMs = 99)) }
        pr.save(PlaybackProgressEntity(profileId = 1, mediaType = EPISODE, itemId = 1, positionMs = 1, durationMs = 9))
        assertEquals(listOf(20L), pr.observeForType(1, MOVIE).first().map { it.positionMs })
        // Only movie 1 has progress, so movie 2 stays out of history even though it is favorited.
        assertEquals(listOf(1L), m.pagingHistory(1, null, false).rows().map { it.id })
        // Progress on episode 1, which belongs to series 1, puts series 1 into the series history.
        assertEquals(listOf(1L), s.pagingHistory(1, null, false).rows().map { it.id })
        assertEquals(1, s.countHistory(1).first())
        // Both movies sit in category 5 of source 1, so that category counts 2. This DAO's flow
        // emits a map directly.
        assertEquals(mapOf(5L to 2), m.categoryCounts(listOf(1)).first())
    }

    @Test fun profilesAndCategoriesInOrderAndCompletedDownloadsCounted() = runBlocking<Unit> {
        val prof = koin<ProfileDao>(); val cat = koin<CategoryDao>(); val dl = koin<DownloadDao>()
        // B is inserted before A, but getAllOnce returns them by sortOrder.
        prof.insert(ProfileEntity(name = "B", sortOrder = 2)); prof.insert(ProfileEntity(name = "A", sortOrder = 1))
        assertEquals(listOf("A", "B"), prof.getAllOnce().map { it.name })
        cat.upsertAll(listOf(CategoryEntity(0, 1, LIVE, "1", "b"), CategoryEntity(0, 1, MOVIE, "1", "m"), CategoryEntity(0, 1, LIVE, "2", "A")))
        // Clears only source 1's MOVIE categories. The two LIVE rows stay.
        cat.clear(1, MOVIE)
        // A comes before b although b was inserted first and has remote id "1".
        assertEquals(listOf("A", "b"), cat.observe(listOf(1), LIVE).first().map { it.name })
        assertEquals(0, cat.count(listOf(1), MOVIE).first())
        // upsert returns the row id, which updateProgress then addresses.
        val id = dl.upsert(DownloadEntity(profileId = 1, mediaType = MOVIE, itemId = 1, title = "F", url = "u", filePath = "f"))
        // A download that is not completed does not count.
        assertEquals(0, dl.count(1).first())
        dl.updateProgress(id, COMPLETED, 5, 9, 1)
        // Once its status is COMPLETED, the same download counts.
        assertEquals(1, dl.count(1).first())
    }
}
