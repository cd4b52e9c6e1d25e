/*
 * Registers both playback engines as Koin singletons, built on first request and sharing one
 * OkHttpClient from the graph.
 */
package tv.own.owntv.di

import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer

val playerModule = module {
    // Koin fails on first resolution if SettingsRepository or ConnectivityObserver has no
    // definition.
    single { OwnTVPlayer(androidContext(), get<SettingsRepository>(), get<ConnectivityObserver>(), get<OkHttpClient>()) }
    single { LivePreviewEngine(androidContext(), get<OkHttpClient>()) }
}
