/*
 * Writes a version-1 database file by hand under the name owntv.db, closes it, and only then
 * resolves DAOs from Koin. The app's database therefore opens that existing file and migrates it.
 * The assertions check that the channel, programme, favorite, history and source rows come through
 * with their values carried into the current entities. This order matters: resolving a DAO before
 * the file is written would create a fresh database instead.
 */
package tv.own.owntv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppEnv
import tv.own.owntv.core.database.dao.*
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType.LIVE

/**
 * Shorthand column definitions spliced into the schema text below.
 */
private const val N = "INTEGER NOT NULL"
private const val ID = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
/**
 * The test runs one execSQL per line, so every statement must fit on a single line.
 */
private val V1 = """
CREATE TABLE sources ($ID, profileId $N, name TEXT NOT NULL, type TEXT NOT NULL, url TEXT NOT NULL, username TEXT, password TEXT)
CREATE INDEX index_sources_profileId ON sources (profileId)
CREATE TABLE profiles ($ID, name TEXT NOT NULL, avatarId $N, sortOrder $N)
CREATE TABLE categories ($ID, sourceId $N, type TEXT NOT NULL, remoteId TEXT, name TEXT NOT NULL)
CREATE INDEX index_categories_sourceId_type ON categories (sourceId, type)
CREATE TABLE channels ($ID, sourceId $N, categoryId INTEGER, name TEXT NOT NULL, logoUrl TEXT, streamUrl TEXT NOT NULL, epgChannelId TEXT, number INTEGER, remoteId TEXT, sortOrder $N, catchup $N, catchupDays $N, catchupSource TEXT)
CREATE INDEX index_channels_sourceId ON channels (sourceId)
CREATE INDEX index_channels_categoryId ON channels (categoryId)
CREATE TABLE epg_channels (sourceId $N, epgChannelId TEXT NOT NULL, displayName TEXT, PRIMARY KEY(sourceId, epgChannelId))
CREATE TABLE programmes ($ID, sourceId $N, channelId TEXT NOT NULL, startTime $N, stopTime $N, title TEXT NOT NULL, description TEXT)
CREATE INDEX index_programmes_channelId_startTime ON programmes (channelId, startTime)
CREATE TABLE favorites (profileId $N, channelId $N, isFavorite $N, PRIMARY KEY(profileId, channelId))
CREATE TABLE watch_history (profileId $N, channelId $N, lastWatchedAt $N, PRIMARY KEY(profileId, channelId))
INSERT INTO sources VALUES (1, 1, 'S', 'XTREAM', 'http://s', 'u', 'p')
INSERT INTO channels VALUES (7, 1, NULL, 'One', NULL, 'http://s/7', ' BBC.One ', 1, '7', 0, 1, 3, NULL)
INSERT INTO programmes VALUES (1, 1, 'bbc.one', 100, 200, 'Show', NULL)
INSERT INTO favorites VALUES (1, 7, 1)
INSERT INTO watch_history VALUES (1, 7, 123)
"""

/** A version-1 file, opened through DatabaseModule's migrations, keeps its rows. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @get:Rule val env = AppEnv()

    @Test fun version1FileKeepsRows() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Uses the same file name the app opens. use() closes the handle before Koin's database
        // opens the file.
        context.openOrCreateDatabase("owntv.db", 0, null).use { db ->
            V1.trim().lines().forEach(db::execSQL)
            // Stamps the file as version 1, so opening it runs the migrations from version 1
            // upward.
            db.version = 1
        }
        val c = koin<ChannelDao>()
        // The version-1 epgChannelId ' BBC.One ' arrives as xmlTvKey "bbc.one", trimmed and
        // lowercased.
        assertEquals("bbc.one", c.getById(7)?.xmlTvKey)
        // The version-1 programme of channel "bbc.one" at 100–200 overlaps the window 150–160, so
        // channel 7 still lists with guide.
        assertEquals(listOf(7L), c.channelsWithGuide(listOf(1), 150, 160, null, 9).map { it.id })
        assertEquals(listOf(7L), c.pagingFavorites(1).rows().map { it.id })
        // The version-1 favorites row, which had only a channel id, becomes a LIVE favorite.
        assertEquals(listOf(7L), koin<FavoriteDao>().observeFavoriteIds(1, LIVE).first())
        assertEquals(listOf(7L), c.recentlyWatched(1, 5).first().map { it.id })
        // The history row keeps lastWatchedAt 123 and becomes a LIVE entry for item 7.
        assertEquals(listOf(WatchHistoryEntity(1, LIVE, 7, 7, 123)), koin<HistoryDao>().getAllOnce())
        // Source credentials survive the migration.
        assertEquals("u", koin<SourceDao>().getById(1)?.username)
    }
}
