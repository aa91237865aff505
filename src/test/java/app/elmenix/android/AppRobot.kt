package app.elmenix.android

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/*
 * Shared test robot: starts MainActivity against the local server, drives the clock by hand (the
 * app runs endless animations), finds and taps what the screen shows, signs in with the mailed code
 * and reads the server's state through the app's own API client.
 */

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The compose rule for MainActivity, with the local server started and the app pointed at it first.
 * Lifecycle's AndroidViewModelFactory keeps the first Application it sees in a static field, so under
 * Robolectric every later test's AppModel would get the first test's Application (its preferences,
 * stored session and language); it is dropped so each test's model gets its own.
 */
fun appRule(): AppRule {
    TestServer.server
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return createAndroidComposeRule<MainActivity>()
}

private val emails = AtomicInteger()

/** A new address, so each test starts with a new account on the shared server. */
fun fresh(name: String = "learner"): String = "$name${emails.incrementAndGet()}.${System.nanoTime() % 1_000_000}@example.com"

/** Runs about [ms] of app time in small steps (frames and the main looper), with short real pauses for server replies. */
fun settle(rule: AppRule, ms: Long = 500) {
    rule.mainClock.autoAdvance = false
    var left = ms
    while (left > 0) {
        val step = minOf(left, 50L)
        rule.mainClock.advanceTimeBy(step)
        ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        Thread.sleep(4)
        rule.waitForIdle()
        left -= step
    }
}

/** Settles until [done] holds, failing with [what] after [timeoutMs] of real time (machines here are slow and shared). */
fun until(rule: AppRule, what: String = "condition", timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var steps = 0
    while (true) {
        if (runCatching(done).getOrDefault(false)) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what after ${steps * 100} ms of app time; on screen: ${texts(rule)}")
        settle(rule, 100)
        steps++
    }
}

/** The texts and content descriptions on screen, for failure messages. */
fun texts(rule: AppRule): List<String> =
    rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

/** Nodes (merged tree, all windows) matching [matcher]. */
fun count(rule: AppRule, matcher: SemanticsMatcher): Int =
    rule.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false).size

fun shown(rule: AppRule, text: String, substring: Boolean = false): Boolean = count(rule, hasText(text, substring)) > 0

/** Waits until [text] is on screen. */
fun waitFor(rule: AppRule, text: String, substring: Boolean = false, timeoutMs: Long = 60_000) =
    until(rule, "\"$text\"", timeoutMs) { shown(rule, text, substring) }

/** Waits for a node matching [matcher], scrolls it into view and clicks it; prefers a clickable one. */
fun tap(rule: AppRule, matcher: SemanticsMatcher, index: Int = 0) {
    until(rule, matcher.description) { count(rule, matcher) > index }
    val clickable = matcher and hasClickAction()
    val node: SemanticsNodeInteraction =
        if (count(rule, clickable) > index) rule.onAllNodes(clickable)[index] else rule.onAllNodes(matcher)[index]
    reveal(rule, node)
    node.performClick()
    settle(rule, 400)
}

/**
 * Scrolls each scrollable ancestor so the node's centre comes to the middle of its viewport when it
 * is near an edge or outside (ui-test's performScrollTo waits for a clock that is driven by hand
 * here, and never returns).
 */
fun reveal(rule: AppRule, node: SemanticsNodeInteraction) {
    var parent = node.fetchSemanticsNode().parent
    while (parent != null) {
        val scroll = parent.config.getOrNull(SemanticsActions.ScrollBy)?.action
        if (scroll != null) {
            val box = node.fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }
            val viewport = parent.boundsInRoot
            val dx = if (box.left < viewport.left || box.right > viewport.right) box.center.x - viewport.center.x else 0f
            // A margin keeps targets clear of what floats over the edges (the tab bar, headers).
            val margin = viewport.height * 0.15f
            val dy = if (box.top < viewport.top + margin || box.bottom > viewport.bottom - margin) box.center.y - viewport.center.y else 0f
            if (dx != 0f || dy != 0f) {
                scroll(dx, dy)
                // The scroll animates (also when there is nothing left to scroll), and a tap while it
                // runs only stops it, so the animation is let finish.
                settle(rule, 1500)
            }
        }
        parent = parent.parent
    }
}

fun tap(rule: AppRule, text: String, substring: Boolean = false, index: Int = 0) = tap(rule, hasText(text, substring), index)

/** Taps a bottom-bar tab by its label. */
fun tab(rule: AppRule, label: String) =
    tap(rule, hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Types into the [index]-th editable field on screen. */
fun type(rule: AppRule, text: String, index: Int = 0) {
    until(rule, "text field $index") { count(rule, hasSetTextAction()) > index }
    rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)
    settle(rule, 300)
}

/** System back, as the back gesture sends it. */
fun systemBack(rule: AppRule) {
    rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    settle(rule, 600)
}

/** Sends the sign-in code to [email] from the sign-in screen and returns the code the server mailed. */
fun requestCode(rule: AppRule, email: String): String {
    waitFor(rule, "Send verification code")
    type(rule, email)
    tap(rule, "Send verification code")
    until(rule, "the code panel") { shown(rule, "CHECK YOUR EMAIL") && TestServer.server.codeFor(email) != null }
    return TestServer.server.codeFor(email)!!
}

/** Types the six digits into the code cells (verification starts on the sixth). */
fun enterCode(rule: AppRule, code: String) = type(rule, code)

/** Signs in as a user would and waits for the tabs; returns the email. */
fun signIn(rule: AppRule, email: String = fresh()): String {
    enterCode(rule, requestCode(rule, email))
    until(rule, "the home tab") { model(rule).user != null && shown(rule, "Home") }
    return email
}

/** The app's model, as the activity holds it. */
fun model(rule: AppRule): AppModel = ViewModelProvider(rule.activity)[AppModel::class.java]

/** The app's API client, signed in as the app's user. */
fun api(rule: AppRule): ElmeNixApi = model(rule).api

/** A real request to the local server as the signed-in user; returns the data object. */
fun call(rule: AppRule, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
    runBlocking { api(rule).request(path, method, body) }
