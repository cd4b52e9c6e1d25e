/*
 * Declares the Room database over thirteen entity tables at schema version 3 and exposes one DAO
 * accessor per area. The companion holds the hand-written upgrades from 1 to 2 and from 2 to 3.
 * Both are built by migration, which wraps a list of SQL statements into a single-step Migration
 * that runs them in order. Shared column fragments keep the movie and series tables alike. The SQL
 * must match the tables Room derives from the entities, or Room's schema check fails when the
 * upgraded database is opened.
 */
package tv.own.owntv.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity

/**
 * Version 1 was live TV only: favorites and watch_history keyed by channelId. Version 2 added
 * movies, series, episodes, playback progress and downloads, and keyed favorites and history by
 * (profileId, media type, itemId). Version 3 added channels.xmlTvKey and channels.tmdbId.
 */
@Database(
    entities = [
        SourceEntity::class, ProfileEntity::class, CategoryEntity::class, ChannelEntity::class,
        MovieEntity::class, SeriesEntity::class, EpisodeEntity::class, FavoriteEntity::class,
        WatchHistoryEntity::class, PlaybackProgressEntity::class, DownloadEntity::class,
        EpgChannelEntity::class, EpgProgrammeEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
/**
 * Room generates the implementation class, and each abstract accessor returns the generated DAO.
 */
abstract class OwnTVDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
    abstract fun sourceDao(): SourceDao
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun historyDao(): HistoryDao
    abstract fun progressDao(): ProgressDao
    abstract fun downloadDao(): DownloadDao
    abstract fun epgDao(): EpgDao

    companion object {
        /**
         * Each Migration covers exactly one step, from to from + 1, so Room chains them for longer
         * upgrades. A version-1 database runs MIGRATION_1_2 and then MIGRATION_2_3.
         */
        private fun migration(from: Int, vararg sql: String) = object : Migration(from, from + 1) {
            // Statements run in array order. Later ones, such as the INSERT ... SELECT copies,
            // depend on tables created by earlier ones.
            override fun migrate(db: SupportSQLiteDatabase) = sql.forEach(db::execSQL)
        }

        /**
         * Fragments spliced into the CREATE TABLE statements. Their column types and NOT NULL
         * markers have to agree with the entities.
         */
        private const val ID = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
        /**
         * sourceId and name are required; categoryId and remoteId may be null.
         */
        private const val VOD = "sourceId INTEGER NOT NULL, categoryId INTEGER, remoteId TEXT, name TEXT NOT NULL"
        private const val ART = "posterUrl TEXT, backdropUrl TEXT, rating REAL, plot TEXT, year TEXT"

        /**
         * Creates the VOD tables and their indices, then rebuilds favorites and watch_history,
         * because SQLite cannot change a primary key in place: create a _v2 table, copy the rows,
         * drop the old table, rename. Each copy uses column order, with no column list. A favorite
         * (profileId 1, channelId 42, isFavorite 1) becomes (1, 'LIVE', 42, 42, 1), with the old
         * channel id in both itemId and channelId.
         */
        val MIGRATION_1_2: Migration = migration(
            1,
            "CREATE TABLE movies ($ID, $VOD, streamUrl TEXT NOT NULL, $ART, durationSecs INTEGER)",
            "CREATE INDEX index_movies_sourceId ON movies (sourceId)",
            "CREATE INDEX index_movies_categoryId ON movies (categoryId)",
            "CREATE TABLE series ($ID, $VOD, $ART)",
            "CREATE INDEX index_series_sourceId ON series (sourceId)",
            "CREATE INDEX index_series_categoryId ON series (categoryId)",
            "CREATE TABLE episodes ($ID, seriesId INTEGER NOT NULL, sourceId INTEGER NOT NULL, remoteId TEXT, season INTEGER NOT NULL, " +
                "episodeNumber INTEGER NOT NULL, title TEXT NOT NULL, streamUrl TEXT NOT NULL, durationSecs INTEGER)",
            "CREATE INDEX index_episodes_seriesId ON episodes (seriesId)",
            "CREATE TABLE playback_progress ($ID, profileId INTEGER NOT NULL, mediaType TEXT NOT NULL, itemId INTEGER NOT NULL, " +
                "positionMs INTEGER NOT NULL, durationMs INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX index_playback_progress_profileId_mediaType_itemId ON playback_progress (profileId, mediaType, itemId)",
            "CREATE TABLE downloads ($ID, profileId INTEGER NOT NULL, mediaType TEXT NOT NULL, itemId INTEGER NOT NULL, title TEXT NOT NULL, " +
                "url TEXT NOT NULL, filePath TEXT NOT NULL, status TEXT NOT NULL, downloadedBytes INTEGER NOT NULL, " +
                "totalBytes INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
            // favorites and watch_history were keyed (profileId, channelId): their rows become LIVE rows.
            "CREATE TABLE favorites_v2 (profileId INTEGER NOT NULL, mediaType TEXT NOT NULL, itemId INTEGER NOT NULL, " +
                "channelId INTEGER, isFavorite INTEGER NOT NULL, PRIMARY KEY(profileId, mediaType, itemId))",
            "INSERT INTO favorites_v2 SELECT profileId, 'LIVE', channelId, channelId, isFavorite FROM favorites",
            "DROP TABLE favorites",
            "ALTER TABLE favorites_v2 RENAME TO favorites",
            "CREATE TABLE watch_history_v2 (profileId INTEGER NOT NULL, type TEXT NOT NULL, itemId INTEGER NOT NULL, " +
                "channelId INTEGER, lastWatchedAt INTEGER NOT NULL, PRIMARY KEY(profileId, type, itemId))",
            "INSERT INTO watch_history_v2 SELECT profileId, 'LIVE', channelId, channelId, lastWatchedAt FROM watch_history",
            "DROP TABLE watch_history",
            "ALTER TABLE watch_history_v2 RENAME TO watch_history",
        )

        /**
         * ADD COLUMN leaves both new columns null on existing rows. The UPDATE then derives
         * xmlTvKey, so ' News.HD ' becomes 'news.hd'. A null epgChannelId stays null through
         * LOWER(TRIM()), and tmdbId stays null everywhere.
         */
        val MIGRATION_2_3: Migration = migration(
            2,
            "ALTER TABLE channels ADD COLUMN xmlTvKey TEXT",
            "ALTER TABLE channels ADD COLUMN tmdbId TEXT",
            "UPDATE channels SET xmlTvKey = LOWER(TRIM(epgChannelId))",
        )
    }
}
