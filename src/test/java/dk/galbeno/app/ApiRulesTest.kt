package dk.galbeno.app

import com.sun.net.httpserver.HttpServer
import dk.galbeno.stubs.GalbeNoServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val server = GalbeNoServerStandIn()
    private val api = GalbeNoApi(server.url)

    @After
    fun stop() = server.close()

    /**
     * Runs a suspending call to its end and returns the message of the GalbeNoApiException it must
     * throw; any other outcome fails the test.
     */
    private fun failure(call: suspend () -> Unit) =
        assertThrows(GalbeNoApiException::class.java) { runBlocking { call() } }.message

    @Test
    fun errorsCarryTheServersMessageElseTheStatus() {
        assertEquals("Forkert e-mail eller adgangskode.", failure { api.login(server.email, "forkert") })

        // A bare server that answers every path with 503 and no body, so the message can only come
        // from the status.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bare.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        bare.start()
        try {
            assertEquals("Serveren returnerede HTTP 503", failure { GalbeNoApi("http://127.0.0.1:${bare.address.port}/").health() })
        } finally {
            bare.stop(0)
        }
    }

    @Test
    fun emailIsTrimmedAndLowerCasedAndTheCookieKeptUntilTheAddressChanges() = runBlocking {
        api.login("  MOR@GalbeNo.dk ", server.password)
        assertEquals(listOf("Mor", "Ida"), api.profiles().map { it.toString() })

        api.updateAddress(server.url)
        assertEquals("Log ind først.", failure { api.profiles() })
        api.login(server.email, server.password)
        api.clearSession()
        assertEquals("Log ind først.", failure { api.profiles() })
    }

    @Test
    fun progressIsCompletedFromNinetyPercent() = runBlocking {
        api.login(server.email, server.password)
        // 3240 of 3600 seconds is exactly 90 %, so 3239 stays incomplete and 3240 is the first
        // completed position.
        api.savePlayback(profileId = 1, movieId = 2, positionSeconds = 3239, durationSeconds = 3600)
        assertEquals(false, server.positions[1 to 2]!!.getBoolean("completed"))
        api.savePlayback(profileId = 1, movieId = 2, positionSeconds = 3240, durationSeconds = 3600)
        assertEquals(true, server.positions[1 to 2]!!.getBoolean("completed"))
    }
}
