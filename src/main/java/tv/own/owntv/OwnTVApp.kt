
package tv.own.owntv

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import tv.own.owntv.di.appModule
import tv.own.owntv.di.dataModule
import tv.own.owntv.di.databaseModule
import tv.own.owntv.di.playerModule
import tv.own.owntv.player.OwnTVPlayer

class OwnTVApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            // Keep the ERROR logger only in debug.
            androidLogger(if (BuildConfig.DEBUG) Level.ERROR else Level.NONE)
            androidContext(this@OwnTVApp)
            modules(appModule, databaseModule, dataModule, playerModule)
        }
    }

    // Coil re-uses the shared OkHttp client from Koin. Memory cache capped at 10% of RAM.
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // The client is looked up inside the lambda, so Koin is consulted on each network
                // call rather than when the loader is built.
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = {
                            GlobalContext.get().get<OkHttpClient>()
                        },
                    ),
                )
            }
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.1).build() }
            .crossfade(true)
            .build()

    /**
     * Under system memory pressure, clears the image memory cache and lets the
     * player release what it holds. Failures in either step are ignored.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels below TRIM_MEMORY_RUNNING_LOW, such as RUNNING_MODERATE, leave both caches
        // untouched.
        if (level < TRIM_MEMORY_RUNNING_LOW) return
        // Each step is wrapped separately so a failed cache clear still lets the player trim.
        runCatching { SingletonImageLoader.get(this).memoryCache?.clear() }
        runCatching {
            // Every lookup is nullable, so a trim before Koin starts or without a player does
            // nothing.
            GlobalContext.getOrNull()?.getOrNull<OwnTVPlayer>()
                ?.onTrimMemory()
        }
    }
}
