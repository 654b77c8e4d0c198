package dk.galbeno.app

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dk.galbeno.stubs.GalbeNoServerStandIn
import dk.galbeno.stubs.LookupStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class FindServerJobsTest {
    private val server = GalbeNoServerStandIn()
    // Set before the rule starts the app, which makes its lookup client once.
    private val lookup = LookupStandIn(mapOf("stue-42" to server.url))
        .also { System.setProperty("galbeno.lookupUrl", it.url) }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        server.close()
        lookup.close()
        System.clearProperty("galbeno.lookupUrl")
    }

    private fun service(name: String, port: Int, uuid: String?, fingerprint: String? = null, type: String = "_galbeno._tcp.") =
        NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
            host = InetAddress.getByName("127.0.0.1")
            this.port = port
            uuid?.let { setAttribute("instance_uuid", it) }
            fingerprint?.let { setAttribute("tls_fingerprint", it) }
            setAttribute("protocol_version", "1")
        }

    // Plays the network: reports each service to the app's browse, resolves those the app asks to
    // resolve, and lets the 5 s window run out.
    private fun network(vararg services: NsdServiceInfo) {
        val nsd = shadowOf(app.activity.applicationContext.getSystemService(NsdManager::class.java))
        // Browsing starts off the test's control, so this waits until the app's listener for the
        // type exists before feeding services.
        app.waitUntil(10_000) { nsd.getDiscoveryListeners("_galbeno._tcp.").orEmpty().isNotEmpty() }
        val browse = nsd.getDiscoveryListeners("_galbeno._tcp.")!!.single()
        services.forEach { service ->
            browse.onServiceFound(service)
            // Only services the app asked to resolve have resolve listeners; any other gets no
            // resolve callback.
            nsd.getResolveListeners(service).orEmpty().forEach { it.onServiceResolved(service) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    private fun findAndChoose(service: NsdServiceInfo) {
        app.tap("Find servere")
        network(service)
        // The last search's list shows until this search ends.
        app.waitForText("Find servere")
        app.tap("${service.serviceName} (127.0.0.1:${service.port})")
    }

    @Test
    fun findsAServerOnTheNetworkAndLogsIn() {
        findAndChoose(service("Stuen", server.url.substringAfterLast(':').toInt(), "stue"))
        app.logIn(server)
        app.waitForText("Vælg en profil for at fortsætte.")
    }

    @Test
    fun reachesAPinnedServerOnlyWithItsCertificate() {
        GalbeNoServerStandIn(tls = true).use { tls ->
            val port = tls.url.substringAfterLast(':').toInt()
            findAndChoose(service("Kontor", port, "kontor", "00:11:22"))
            app.logIn(tls)
            app.waitForText("fingeraftryk")
            assertFalse(tls.requests.contains("POST /api/v1/user/auth/login"))

            app.tap("Tilbage")
            findAndChoose(service("Kontor", port, "kontor", tls.fingerprint))
            app.logIn(tls)
            app.waitForText("Vælg en profil for at fortsætte.")
        }
    }

    @Test
    fun connectsByServerId() {
        app.onNode(hasText("Forbind med Server-ID") and hasClickAction()).assertIsNotEnabled()
        app.type("Server-ID", "ukendt")
        app.tap("Forbind med Server-ID")
        app.waitForText("Intet Server-ID hedder ukendt.")

        app.type("Server-ID", " stue-42 ")
        app.tap("Forbind med Server-ID")
        app.logIn(server)
        app.waitForText("Vælg en profil for at fortsætte.")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun discoveryResolvesGalbeNoServicesOncePerServer() {
        // Unconfined starts discover() at once on the test thread, up to its first suspension, and
        // getCompleted() later reads the result without waiting.
        val found = CoroutineScope(Dispatchers.Unconfined).async { GalbeNoServerDiscovery(app.activity).discover() }
        network(
            service("Stuen", 8091, "stue"),
            service("Stuen igen", 8091, "stue", "AB:CD"),
            service("Kælder", 9000, null),
            service("Kælder igen", 9000, null),
            service("Printer", 631, null, type = "_ipp._tcp.")
        )
        // Two reports of one server, by uuid "stue" and by a null uuid on port 9000, each leave
        // one entry with the later name; the service of another type is left out, and only the
        // entry with a fingerprint gets https.
        assertEquals(
            listOf("Stuen igen (127.0.0.1:8091)" to "https://127.0.0.1:8091", "Kælder igen (127.0.0.1:9000)" to "http://127.0.0.1:9000"),
            found.getCompleted().map { it.toString() to it.url }
        )
    }
}
