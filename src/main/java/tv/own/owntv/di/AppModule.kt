/*
 * Declares the Koin graph in two modules. appModule holds the shared HTTP client, settings,
 * connectivity and the Xtream client, plus every screen's view model. dataModule holds the stores,
 * resolvers and syncs that sit over the DAOs from databaseModule. singleOf and viewModelOf build
 * each class from its constructor and fetch every parameter from the graph, so a new constructor
 * parameter needs a binding in some loaded module.
 */
package tv.own.owntv.di

import okhttp3.OkHttpClient
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import tv.own.owntv.core.auth.AuthStore
import tv.own.owntv.core.auth.FavoriteSync
import tv.own.owntv.core.auth.HistorySync
import tv.own.owntv.core.auth.ProfileSync
import tv.own.owntv.core.auth.SupabaseAuth
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.content.ContentResolver
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.epg.XmlTvImport
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.auth.AuthViewModel
import tv.own.owntv.features.customize.CustomizeViewModel
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.DashboardViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.settings.BackupViewModel
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.shell.ShellViewModel

/** App-wide services and the view models. */
val appModule = module {
    // One OkHttpClient serves the app, and XtreamClient receives this instance through its
    // constructor.
    single { OkHttpClient() }
    singleOf(::SettingsRepository)
    singleOf(::ConnectivityObserver)
    singleOf(::XtreamClient)
    // The account service address is a setting: the start command and tests point it at the stand-in.
    single { SupabaseAuth(get(), System.getProperty("owntv.account.url", "")) }

    // viewModelOf gives each ViewModelStoreOwner its own instance, unlike the singletons above.
    viewModelOf(::AuthViewModel)
    viewModelOf(::DashboardViewModel)
    viewModelOf(::EpgViewModel)
    viewModelOf(::BackupViewModel)
    viewModelOf(::CustomizeViewModel)
    viewModelOf(::LiveViewModel)
    viewModelOf(::MovieViewModel)
    viewModelOf(::SeriesViewModel)
    viewModelOf(::ShellViewModel)
}

/** Stores, resolvers and syncs over the database (databaseModule holds the DAOs). */
val dataModule = module {
    // Singletons are created on first request, so their order here does not matter. Each one must
    // find its constructor's types in the loaded modules.
    singleOf(::CustomizationStore)
    singleOf(::FavoriteFolderStore)
    singleOf(::AuthStore)
    singleOf(::ContentResolver)
    singleOf(::FavoriteSync)
    singleOf(::HistorySync)
    singleOf(::ProfileSync)
    singleOf(::UserDataResolver)
    singleOf(::BackupManager)
    singleOf(::SourceRepository)
    singleOf(::ImportFinalizer)
    singleOf(::DownloadManager)
    singleOf(::EpgSourceStore)
    singleOf(::XmlTvImport)
}
