/*
 * Tracks as a StateFlow whether a default network exists. The starting value comes from
 * activeNetwork; after that, the registered callback sets it on each onAvailable and onLost.
 */
package tv.own.owntv.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Online while the device has a default network; one instance for the app's lifetime. */
class ConnectivityObserver(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Read once at construction; from then on only the callback changes it.
     */
    private val online = MutableStateFlow(cm.activeNetwork != null)
    val isOnline: StateFlow<Boolean> = online.asStateFlow()

    init {
        // The callback is never unregistered here, which is why only one instance should live for
        // the whole app.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online.value = true }
            override fun onLost(network: Network) { online.value = false }
        })
    }
}
