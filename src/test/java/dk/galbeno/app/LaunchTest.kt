/*
 * Starts the app and checks that the connect screen comes first, with its address field and
 * connect button, then prints the screen's semantics tree.
 */
package dk.galbeno.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheConnectScreen() {
        app.onNodeWithText("Forbind til GalbeNo").assertIsDisplayed()
        app.onNodeWithText("Serveradresse").assertExists()
        app.onNodeWithText("Forbind til server").assertIsDisplayed()
        // The README's start command runs this test to show what the first screen holds.
        println(app.onRoot().printToString())
    }
}
