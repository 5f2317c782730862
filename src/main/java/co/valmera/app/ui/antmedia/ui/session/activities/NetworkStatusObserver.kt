/*
 * Both public flows share one callbackFlow builder and differ only in the test applied to the
 * active network's capabilities. Each collector registers its own default-network callback, which
 * is unregistered when collection stops. Every callback reads the active network again instead of
 * using the network it was handed, and distinctUntilChanged drops repeated values.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Connectivity updates as flows: whether the active network offers internet access, and whether
 * any network is up at all. Each flow sends the current value first, then every change.
 */
object NetworkStatusObserver {

    fun internetAvailability(context: Context): Flow<Boolean> =
        observe(context) { it?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true }

    fun networkAvailability(context: Context): Flow<Boolean> = observe(context) { it != null }

    private fun observe(context: Context, test: (NetworkCapabilities?) -> Boolean): Flow<Boolean> =
        callbackFlow {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Null capabilities, as when no network is active, make both tests false.
            fun current() = test(manager.activeNetwork?.let { manager.getNetworkCapabilities(it) })
            // Sends the state before registering, so a collector gets a value even if no callback
            // ever fires.
            trySend(current())
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    trySend(current())
                }

                override fun onLost(network: Network) {
                    trySend(current())
                }

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    trySend(current())
                }
            }
            manager.registerDefaultNetworkCallback(callback)
            awaitClose { manager.unregisterNetworkCallback(callback) }
        }.distinctUntilChanged()
}
