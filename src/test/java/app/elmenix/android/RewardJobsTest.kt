/*
 * Exercises rewards with a fresh account in each test. Study time and tickets are put on the
 * server directly through the API, so the UI only has to show and spend them. Checks compare
 * on-screen text, model(rule) and the rewards endpoint. One test runs drawMachine directly in a
 * main-thread coroutine to see that cancelling the draw releases its sound player.
 */
package app.elmenix.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

// Jobs J5-J10: the rewards summary, redeeming reward time for tickets, drawing a collectible from a
// theme, and the collection page, from a fresh account on the local server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class RewardJobsTest {
    @get:Rule val rule = appRule()

    /** Study time reported through a learning session, as the lesson page reports it; it becomes reward time. */
    private fun study(seconds: Int) {
        // Opens a session for course 51's dialogue, then reports the seconds on it with a PUT.
        val id = call(rule, "/api/app/v1/me/learning/sessions", "POST", obj("course_id" to 51, "module" to "dialogue")).str("id")
        call(rule, "/api/app/v1/me/learning/sessions/$id", "PUT", obj("seconds" to seconds))
    }

    private fun tickets(quantity: Int) {
        // 600 study seconds go to each ticket; for example, a quantity of 2 studies 1,200 seconds
        // before redeeming.
        study(quantity * 600)
        // Each redeem gets a new random id, and the theme is blank.
        call(rule, "/api/app/v1/me/rewards/redeem", "POST", obj("id" to UUID.randomUUID().toString(), "theme" to "", "quantity" to quantity))
    }

    private fun rewards() = call(rule, "/api/app/v1/me/rewards")

    /**
     * The index picks between same-labelled clickable nodes, such as a sheet's button and the
     * page's button under it.
     */
    private fun button(label: String, index: Int = 0) = rule.onAllNodes(hasText(label) and hasClickAction())[index]

    @Test
    fun summaryShowsTicketsAndRewardTime() {
        signIn(rule)
        waitFor(rule, "0 tickets")
        assertTrue(shown(rule, "Available reward time: 0 minutes"))
        assertTrue(shown(rule, "10 study minutes redeem 1 ticket"))
        tickets(1)
        // tickets(1) spends the 600 seconds it studied, so 1,559 seconds remain; that shows as 25
        // minutes, with the 59 extra seconds dropped.
        study(25 * 60 + 59)
        // The home tab reloads on its own.
        waitFor(rule, "Available reward time: 25 minutes")
        assertTrue(shown(rule, "1 tickets"))
    }

    @Test
    fun redeemStaysWithinTheRewardTime() {
        signIn(rule)
        study(25 * 60)
        waitFor(rule, "Available reward time: 25 minutes")
        tap(rule, "Redeem tickets")
        waitFor(rule, "Number of tickets")
        // 25 minutes at 10 a ticket cover two tickets, not three.
        replace(rule, "3")
        // 3 tickets × 10 minutes = 30 minutes, more than the 25 available.
        assertTrue(shown(rule, "Required study time: 30 minutes"))
        button("Redeem tickets", 1).assertIsNotEnabled()
        replace(rule, "2")
        button("Redeem tickets", 1).assertIsEnabled()
        tap(rule, "Redeem tickets", index = 1)
        until(rule, "the sheet to close") { !shown(rule, "Number of tickets") }
        waitFor(rule, "2 tickets")
        // 25 − 2 × 10 = 5 minutes, which the server holds as 300 seconds.
        assertTrue(shown(rule, "Available reward time: 5 minutes"))
        assertEquals(2, rewards().optInt("tickets"))
        assertEquals(300, rewards().optInt("available_seconds"))
    }

    @Test
    fun drawTurnsTheMachineForANewCollectible() {
        signIn(rule)
        tickets(1)
        waitFor(rule, "1 tickets")
        tap(rule, "Go draw")
        waitFor(rule, "Available tickets: 1")
        // Ocean pals costs two tickets: the draw is blocked.
        tap(rule, "Ocean pals")
        waitFor(rule, "Tickets per draw: 2")
        button("Go draw").assertIsNotEnabled()
        tap(rule, "Forest friends")
        waitFor(rule, "Tickets per draw: 1")
        tap(rule, "Go draw")
        tap(rule, "Turn and meet a friend")
        // The draw's result takes longer than the default wait, so the timeout is raised to 40 s.
        until(rule, "the result", timeoutMs = 40_000) { shown(rule, "Congratulations!") }
        assertTrue(shown(rule, "Added to your collection!"))
        val owned = rewards().getJSONObject("owned").keys().asSequence().toList()
        assertEquals(1, owned.size)
        // A drawn item's id starts with its theme's id.
        assertTrue(owned.single().startsWith("forest-"))
        assertEquals(0, rewards().optInt("tickets"))
        // The name shown on screen is looked up in the model's item list by the owned id.
        val name = model(rule).allItems.first { it.str("id") == owned.single() }.str("name")
        assertTrue(shown(rule, name))
        tap(rule, "View collection")
        waitFor(rule, "0 tickets")
    }

    @Test
    fun aDrawLeftWhileMixingStopsItsSound() {
        signIn(rule)
        tickets(1)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // lets the tones "play"
        val sound = LocalSound(rule.activity)
        // Reads LocalSound's private player field by reflection; null means no sound is held.
        val player = LocalSound::class.java.getDeclaredField("player").apply { isAccessible = true }
        val draw = CoroutineScope(Dispatchers.Main).launch {
            // Starts the machine directly at the "mixing" stage for the forest theme, with the
            // other three states empty.
            drawMachine(model(rule), sound, obj("id" to "forest"), mutableStateOf("mixing"), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null))
        }
        until(rule, "the mixing sound") { player.get(sound) != null }
        draw.cancel() // the sheet leaves the screen
        until(rule, "the draw to end") { draw.isCompleted }
        // After the cancel the player field is null again, so the sound ended with the draw.
        assertNull(player.get(sound))
    }

    @Test
    fun collectionPageFiltersOwnedItems() {
        signIn(rule)
        tickets(1)
        waitFor(rule, "1 tickets")
        tap(rule, "My collection")
        waitFor(rule, "Owned only")
        tap(rule, "Draw a collectible")
        // The drawn item's sheet opens.
        waitFor(rule, "Owned ×1")
        tap(rule, hasContentDescription("Close"))
        until(rule, "the item sheet to close") { !shown(rule, "Owned ×1") }
        // Back on the home tab, the drawn ticket is spent.
        waitFor(rule, "0 tickets")
        assertTrue(shown(rule, "Locked"))
        // The single toggle on the page is the "Owned only" filter.
        tap(rule, isToggleable())
        // Only the owned item is left in the cabinets, so nothing shows as locked.
        until(rule, "owned only") { !shown(rule, "Locked") }
        val owned = rewards().getJSONObject("owned").keys().next()
        // The owned item's name stays visible after filtering.
        assertTrue(shown(rule, model(rule).allItems.first { it.str("id") == owned }.str("name")))
    }
}
