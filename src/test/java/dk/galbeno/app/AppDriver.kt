package dk.galbeno.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dk.galbeno.stubs.GalbeNoServerStandIn

// Drives the app as a user does: types into fields by their label, taps what a label names, and
// waits for the network calls, which run off the main thread.

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.type(label: String, text: String) {
    // onNode throws unless exactly one node has this exact text; the field's whole content is
    // replaced.
    onNode(hasText(label)).performTextReplacement(text)
}

// Waits until the control is enabled, as a user waits for a busy screen.
fun ComposeTestRule.tap(label: String) {
    val control = hasText(label) and hasClickAction() and isEnabled()
    // Fails after 10 s if no enabled, clickable node with the label appears.
    waitUntil(10_000) { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
    onNode(control).performClick()
}

fun ComposeTestRule.connect(address: String) {
    type("Serveradresse", address)
    tap("Forbind til server")
}

fun ComposeTestRule.logIn(server: GalbeNoServerStandIn, password: String = server.password) {
    // Typing starts only once the login screen shows.
    waitForText("Brug den administrator")
    type("E-mail", server.email)
    type("Adgangskode", password)
    tap("Log ind")
}

fun ComposeTestRule.openProfile(server: GalbeNoServerStandIn, profile: String) {
    connect(server.url)
    logIn(server)
    tap(profile)
}
