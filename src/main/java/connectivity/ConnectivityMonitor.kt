/*
 * Offers a one-off check, isConnected, and a stream, events. events is cold: each subscriber
 * registers its own NetworkCallback for networks with the internet capability and unregisters it
 * when disposed.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.Observable

/**
 * Watches the device's network through ConnectivityManager. Needs ACCESS_NETWORK_STATE.
 */
internal class ConnectivityMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Emits each time a network becomes available, while subscribed.
     */
    val events: Observable<Unit> = Observable.create { emitter ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                emitter.onNext(Unit)
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        // Without this the callback would stay registered after the subscriber leaves.
        emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
    }

    /**
     * activeNetworkInfo is deprecated, hence the suppression; with no active network it gives
     * null, and so false.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
