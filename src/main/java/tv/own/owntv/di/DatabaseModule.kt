package tv.own.owntv.di

import androidx.room.Room
import androidx.room.RoomDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.database.OwnTVDatabase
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

/**
 * Provides the Room database singleton and all DAOs as Koin singletons.
 *
 * DAOs are extracted from the single [OwnTVDatabase] instance.
 */
val databaseModule = module {
    // Koin builds this lazily on first injection, so the database file is opened only when the
    // database or a DAO is first requested. Every DAO below shares this one instance.
    single {
        // The file name identifies the database on disk. Changing it makes Room create a new,
        // empty database and leaves existing data in the old file.
        Room.databaseBuilder(
            androidContext(),
            OwnTVDatabase::class.java,
            "owntv.db",
        )
            // WAL mode allows reads to run concurrently with writes
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            // Known schema versions are migrated in place; with no migration path,
            // fallbackToDestructiveMigration(true) drops all tables and recreates them.
            .addMigrations(
                OwnTVDatabase.MIGRATION_1_2,
                OwnTVDatabase.MIGRATION_2_3,
            )
            .fallbackToDestructiveMigration(true)
            .build()
    }

    // DAOs — backed by the single OwnTVDatabase singleton above
    single<ProfileDao> { get<OwnTVDatabase>().profileDao() }
    single<SourceDao> { get<OwnTVDatabase>().sourceDao() }
    single<CategoryDao> { get<OwnTVDatabase>().categoryDao() }
    single<ChannelDao> { get<OwnTVDatabase>().channelDao() }
    single<MovieDao> { get<OwnTVDatabase>().movieDao() }
    single<SeriesDao> { get<OwnTVDatabase>().seriesDao() }
    single<FavoriteDao> { get<OwnTVDatabase>().favoriteDao() }
    single<HistoryDao> { get<OwnTVDatabase>().historyDao() }
    single<ProgressDao> { get<OwnTVDatabase>().progressDao() }
    single<DownloadDao> { get<OwnTVDatabase>().downloadDao() }
    single<EpgDao> { get<OwnTVDatabase>().epgDao() }
}
