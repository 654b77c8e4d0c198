package dk.galbeno.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.test.ext.junit.runners.AndroidJUnit4
import dk.galbeno.stubs.GalbeNoServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PlayerJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()
    private val server = GalbeNoServerStandIn()

    @After
    fun stop() = server.close()

    /**
     * Depth-first search from the decor view, returning the first view of the type, or null when
     * there is none.
     */
    private fun <T : View> find(type: Class<T>, view: View = app.activity.window.decorView): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(type, view.getChildAt(it)) }
        else -> null
    }

    private fun play(movie: String): Player {
        app.tap(movie)
        app.waitForText("Resume gemmes automatisk under afspilning.")
        return find(PlayerView::class.java)!!.player!!
    }

    @Test
    fun playsSavesProgressAndResumes() {
        app.openProfile(server, "Mor")
        val player = play("Fjeldet (2019)")
        app.waitUntil(10_000) { player.isPlaying }
        assertTrue(server.requests.containsAll(listOf("POST /api/v1/client/stream-session", "GET /stream/1")))

        // Fifteen seconds of playing make a save.
        repeat(15) {
            // Robolectric's system clock and Compose's test clock move together, one second at a
            // time, so whatever the app times sees fifteen seconds pass.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            app.mainClock.advanceTimeBy(1_000)
        }
        app.waitUntil(10_000) { server.positions[1 to 1] != null }

        // Leaving saves where the player is, and the next play starts there.
        val left = player.currentPosition / 1000
        assertTrue(left >= 15)
        // Counts the saves so far, so the wait below sees the one made by leaving.
        val saves = server.requests.count { it == "PUT /api/v1/user/playback/1" }
        app.tap("Tilbage")
        app.waitForText("Fundne film")
        app.waitUntil(10_000) { server.requests.count { it == "PUT /api/v1/user/playback/1" } > saves }
        assertEquals(left, server.positions[1 to 1]!!.getLong("positionSeconds"))

        assertEquals(left, play("Fjeldet (2019)").currentPosition / 1000)
    }

    @Test
    fun castButtonOpensTheDeviceChooser() {
        app.openProfile(server, "Mor")
        play("Dragen Ditte (2021)")
        find(MediaRouteButton::class.java)!!.performClick()
        app.waitForIdle()
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteChooserDialog)
    }
}
