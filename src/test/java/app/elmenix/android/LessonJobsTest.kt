/*
 * Drives the app end to end under Robolectric. Each test signs in, opens the "At the airport" unit
 * from the system courses tab and enters one module of its lesson. It then checks what the screen
 * shows and, through the progress endpoint for course 51, what the server recorded.
 * SpeedMediaPlayer is registered as a shadow in the class config so that the lesson player can set
 * and read its speed. The heard-audio test also sets the shadow's media info before playback
 * starts. The word-report test captures standard output to read the line the stub server prints
 * when it stores feedback.
 */
package app.elmenix.android

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/** Robolectric's player lacks the native playback parameters the lesson player sets its speed with. */
@Implements(MediaPlayer::class)
class SpeedMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts as a default PlaybackParams and afterwards holds only what the last setPlaybackParams
     * passed in, so a speed the app sets is read back unchanged.
     */
    private var params = PlaybackParams()
    @Implementation fun getPlaybackParams(): PlaybackParams = params
    @Implementation fun setPlaybackParams(value: PlaybackParams) { params = value }
}

// Jobs J13-J16 on lesson 51 "Checking in" (unit "At the airport"): every module shows its content,
// practice answers reach the server through the outbox only when right, heard audio is reported,
// and a word issue report is stored by the server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp", shadows = [SpeedMediaPlayer::class])
class LessonJobsTest {
    /**
     * The shared rule that every helper below takes as its first argument.
     */
    @get:Rule val rule = appRule()

    /**
     * Each wait makes sure a page has loaded before the next tap: "Open lessons" for the unit page
     * and "Lesson 01" for the opened module.
     */
    private fun openLesson(module: String) {
        signIn(rule)
        tab(rule, "System courses")
        tap(rule, "At the airport")
        waitFor(rule, "Open lessons")
        tap(rule, module)
        waitFor(rule, "Lesson 01")
    }

    /**
     * Reads progress from the server, not from the app. It picks the entry whose name equals the
     * given module exactly, so callers pass the lowercase names such as "practice". If no entry
     * matches, first throws.
     */
    private fun progress(module: String): JSONObject =
        call(rule, "/api/app/v1/me/courses/51/progress").objects("modules").first { it.str("name") == module }

    @Test
    fun eachModuleOpensWithItsContent() {
        // Only Dialogue is opened from the unit page; the other modules are reached by tapping
        // their names inside the lesson.
        openLesson("Dialogue")
        waitFor(rule, "Good morning! Where are you flying today?", substring = true)
        mapOf(
            "Vocabulary" to "boarding pass",
            "Grammar" to "Can I + verb + ...?",
            "Lesson explanation" to "At the check-in desk, the agent asks for your passport.",
            "Extra knowledge" to "Boarding passes",
            "Practice" to "Can I see your ____, please?",
        ).forEach { (module, content) ->
            tap(rule, module)
            waitFor(rule, content, substring = true)
        }
        // After the module loop, the lesson's back button must lead to the unit page again.
        tap(rule, hasContentDescription("Back"))
        until(rule, "the unit page") { shown(rule, "Open lessons") }
    }

    @Test
    fun rightAnswersReachTheServerAndAWrongOneDoesNot() {
        openLesson("Practice")
        // Each answer waits for a text field, replaces its text and settles for 200 ms so that the
        // value is in place before "Check answer" is tapped.
        fun answer(text: String) {
            until(rule, "the answer field") { count(rule, hasSetTextAction()) > 0 }
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
            settle(rule, 200)
            tap(rule, "Check answer")
        }
        answer("passport")
        tap(rule, "Next question")
        answer("pass")
        tap(rule, "Next question")
        // The third answer is wrong: "Check answer" stays on screen and "Finish" does not appear.
        answer("flyinz")
        assertTrue(shown(rule, "Check answer"))
        assertFalse(shown(rule, "Finish"))
        // Several outbox rounds (every 5 s): the two right answers are sent, the wrong one is not.
        settle(rule, 12_000)
        // Two of the three answers are on the server, so the module is not complete; this holds
        // only if the wrong answer was never sent.
        assertFalse(progress("practice").optBoolean("complete"))
        answer("flying")
        waitFor(rule, "Finish")
        // Completion shows on the server only after the outbox has sent the corrected third
        // answer.
        until(rule, "all three answers on the server") { progress("practice").optBoolean("complete") }
    }

    @Test
    fun heardAudioIsReportedToTheServer() {
        // Every source the shadow player loads reports a 5,000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        openLesson("Dialogue")
        tap(rule, "Play audio")
        waitFor(rule, "Stop audio")
        // Five dialogue lines of one second each; the reporter sends every 3 s.
        until(rule, "the heard dialogue on the server") { progress("dialogue").optInt("listened_seconds") >= 4 }
        assertTrue(progress("dialogue").optBoolean("complete"))
        // Only the dialogue was played, so the explanation module must show no listened seconds.
        assertFalse(progress("explanation").optInt("listened_seconds") > 0)
    }

    @Test
    fun wordIssueReportIsStoredByTheServer() {
        // Standard output is swapped for a buffer around the UI steps. It is restored in finally
        // even when a step fails.
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(printed, true))
        try {
            openLesson("Vocabulary")
            waitFor(rule, "passport")
            tap(rule, hasContentDescription("Report an issue"))
            waitFor(rule, "Issue type")
            tap(rule, "Translation")
            tap(rule, "Pronunciation")
            rule.onNode(hasSetTextAction() and hasContentDescription("Additional details")).performTextReplacement("Stress is on the first syllable.")
            settle(rule, 200)
            tap(rule, "Submit feedback")
            until(rule, "the sheet to close") { !shown(rule, "Issue type") }
        } finally {
            System.setOut(console)
        }
        // single fails if the stub printed no "feedback fb_" line or more than one; the JSON after
        // ": " is the stored body.
        val stored = printed.toString().lines().single { it.startsWith("feedback fb_") }
        val body = JSONObject(stored.substringAfter(": "))
        assertTrue(stored, stored.contains(model(rule).user!!.str("email")))
        // Both Translation and Pronunciation were tapped, yet only "pronunciation" is expected as
        // the stored kind.
        assertTrue(stored, body.optInt("word_id") == 5101 && body.optString("kind") == "pronunciation")
        assertTrue(stored, body.optString("message") == "Stress is on the first syllable." && body.optString("language") == "en")
    }
}
