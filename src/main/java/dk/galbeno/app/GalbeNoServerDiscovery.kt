/*
 * Searches the local network for "_galbeno._tcp" DNS-SD services through NsdManager and suspends
 * until the search ends. Each found service is resolved with a fresh resolve listener, and its
 * host, port and TXT attributes become a DiscoveredGalbeNoServer in a shared map. The timeout,
 * cancellation or a failed start calls finish, and an atomic flag lets only the first call stop
 * discovery and resume the coroutine.
 */
package dk.galbeno.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Finds GalbeNo servers on the local network over DNS-SD and returns them after a timeout.
 */
class GalbeNoServerDiscovery(context: Context) {
    private val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    suspend fun discover(timeoutMillis: Long = 5000): List<DiscoveredGalbeNoServer> =
        suspendCancellableCoroutine { continuation ->
            // Resolves report on NsdManager's thread while finish runs on the main thread.
            val results = Collections.synchronizedMap(LinkedHashMap<String, DiscoveredGalbeNoServer>())
            val completed = AtomicBoolean(false)
            val handler = Handler(Looper.getMainLooper())
            // Declared before it is assigned because finish refers to it, and nothing can call
            // finish until the listener is set below.
            lateinit var listener: NsdManager.DiscoveryListener

            // Runs at most once: stops discovery and hands back whatever was resolved so far.
            fun finish() {
                if (!completed.compareAndSet(false, true)) return
                runCatching { nsd.stopServiceDiscovery(listener) }
                // Drops the pending timeout when cancellation or a failure ends the wait first.
                handler.removeCallbacksAndMessages(null)
                // The copy is taken under the map's lock, since iterating a synchronized map needs
                // manual locking.
                if (continuation.isActive) continuation.resume(synchronized(results) { results.values.toList() })
            }

            // Each service gets its own listener: NsdManager refuses a listener that is still
            // resolving another service.
            fun resolver() = object : NsdManager.ResolveListener {
                // A failed resolve is ignored, so that service is left out of the results.
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    val address = serviceInfo.host?.hostAddress ?: return
                    val attributes = serviceInfo.attributes
                        .mapValues { entry -> String(entry.value, Charsets.UTF_8) }
                    val uuid = attributes["instance_uuid"]
                    val key = uuid ?: "$address:${serviceInfo.port}"
                    results[key] = DiscoveredGalbeNoServer(
                        name = serviceInfo.serviceName.ifBlank { "GalbeNo-server" },
                        address = address,
                        port = serviceInfo.port,
                        instanceUuid = attributes["instance_uuid"],
                        tlsFingerprint = attributes["tls_fingerprint"],
                        protocolVersion = attributes["protocol_version"]?.toIntOrNull() ?: 1
                    )
                }
            }

            listener = object : NsdManager.DiscoveryListener {
                // Ends the wait at once instead of waiting for the timeout.
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = finish()
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // This is a substring match on the reported type, not an exact comparison.
                    if (serviceInfo.serviceType.contains("_galbeno._tcp")) {
                        runCatching { nsd.resolveService(serviceInfo, resolver()) }
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            }

            // Cancellation and the timeout are set up before discovery starts, so even a failure
            // thrown while starting still resumes the coroutine exactly once.
            continuation.invokeOnCancellation { finish() }
            handler.postDelayed({ finish() }, timeoutMillis)
            runCatching {
                nsd.discoverServices("_galbeno._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            }.onFailure { finish() }
        }
}
