package dk.galbeno.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import dk.galbeno.stubs.GalbeNoServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServerJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()
    private val server = GalbeNoServerStandIn()

    @After
    fun stop() = server.close()

    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun connectsAndLogsIn() {
        // A server that doesn't answer shows the connection's error and keeps the connect screen.
        val closed = GalbeNoServerStandIn().apply { close() }
        app.connect(closed.url)
        app.waitForText("Connection refused")
        assertTrue(shown("Forbind til GalbeNo"))

        app.connect(server.url)
        app.logIn(server, password = "forkert")
        app.waitForText("Forkert e-mail eller adgangskode.")
        assertTrue(shown("Brug den administrator, du oprettede i webadmin."))

        app.logIn(server)
        app.waitForText("Vælg en profil for at fortsætte.")
        assertTrue(shown("Mor") && shown("Ida"))
        // The first request the server sees is the health check made on connecting, before any
        // login.
        assertEquals("GET /api/v1/health", server.requests.first())
    }

    @Test
    fun childProfileSeesOnlyWhatItsAgeAllows() {
        app.openProfile(server, "Ida")
        app.waitForText("Fundne film · 1")
        assertTrue(shown("Dragen Ditte (2021)"))
    }

    @Test
    fun searchesAndRefreshes() {
        app.openProfile(server, "Mor")
        app.waitForText("Fundne film · 3")
        assertTrue(shown("Nattoget"))
        app.type("Søg efter film", "FJELD")
        app.tap("Søg")
        app.waitForText("Fundne film · 1")
        assertTrue(shown("Fjeldet (2019)"))
        // After refreshing, the count is back to all three movies.
        app.tap("Opdater")
        app.waitForText("Fundne film · 3")
    }

    @Test
    fun logsOutFromProfilesAndFromHome() {
        app.connect(server.url)
        app.logIn(server)
        app.waitForText("Vælg en profil")
        // Logging out from the profile screen returns to the connect screen.
        app.tap("Log ud")
        app.waitForText("Forbind til GalbeNo")

        app.openProfile(server, "Mor")
        app.waitForText("Fundne film · 3")
        app.tap("Log ud")
        app.waitForText("Forbind til GalbeNo")
    }
}
