/*
 * Drives the profile tab under Robolectric with a fresh account in each test, reached through
 * openProfile, which returns the signed-in email. Results are checked in three places: on screen,
 * in model(rule) as the app holds them, and on the server. The server side is read through call or
 * serverUser, and serverUser forces a refresh through the app's api. select matches only a
 * clickable, enabled node under the profile select's test tag, so it taps once the preferences
 * have loaded.
 */
package app.elmenix.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isEnabled
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Jobs J17-J24 through the profile tab: assessment, nickname, avatar, preferences, goals, delete
// account and sign out, each from a fresh account on the local server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ProfileJobsTest {
    @get:Rule val rule = appRule()

    private fun openProfile(): String {
        val email = signIn(rule)
        tab(rule, "Personal settings")
        waitFor(rule, "My level")
        return email
    }

    /** The open control of one profile select, once the account's preferences have loaded. */
    private fun select(id: String) = tap(rule, hasAnyAncestor(hasTestTag("profile-select-$id")) and hasClickAction() and isEnabled())

    /** The account as the server now holds it. */
    private fun serverUser(): JSONObject = runBlocking { api(rule).refresh(force = true) }.getJSONObject("user")

    @Test
    fun assessmentGivesALevelAndItsFirstLesson() {
        openProfile()
        tap(rule, "Start assessment")
        waitFor(rule, "Level assessment")
        // The profile card's button stays under the sheet; the sheet's own comes second.
        tap(rule, "Start assessment", index = 1)
        // The questions and their right answers come from the stub's own data resource, so the
        // test follows whatever placement set the stub serves.
        val questions = JSONObject(javaClass.getResource("/stub-data.json")!!.readText()).getJSONArray("placement")
        for (i in 0 until questions.length()) {
            val q = questions.getJSONObject(i)
            waitFor(rule, q.getString("prompt"))
            // The "answer" index into "choices" gives the text of the right choice.
            tap(rule, q.getJSONArray("choices").getString(q.getInt("answer")))
            tap(rule, "Save and continue")
            // The counter confirms that each answer is saved before the next question is taken.
            waitFor(rule, "Saved ${i + 1} / ${questions.length()}")
        }
        tap(rule, "See result")
        // Every answer right gives the top of the ladder.
        until(rule, "the level in the sheet") { shown(rule, "B2") && !shown(rule, "See result") }
        tap(rule, hasContentDescription("Close"))
        waitFor(rule, "Suggested first lesson")
        // The suggested lesson is shown as its level and title together.
        assertTrue(shown(rule, "B2 · Answering interview questions"))
        tap(rule, "Start here")
        waitFor(rule, "Answering interview questions")
        // Opening the suggested lesson must also show its content, not just its title.
        waitFor(rule, "strength", substring = true)
    }

    @Test
    fun nicknameIsSaved() {
        openProfile()
        replace(rule, "Nova Star")
        tap(rule, "Save")
        waitFor(rule, "Saved")
        assertEquals("Nova Star", model(rule).user?.str("nickname"))
        // Also saved on the server, read after a forced refresh.
        assertEquals("Nova Star", serverUser().str("nickname"))
    }

    @Test
    fun avatarIsFilteredChosenAndSaved() {
        openProfile()
        tap(rule, "Change avatar")
        waitFor(rule, "Choose an avatar")
        // Avatar cells are clickable nodes whose parent can scroll to an index, which is the
        // grid's items.
        val cells = hasClickAction() and hasParent(hasScrollToIndexAction())
        // Seven active avatars; the inactive one is never offered.
        until(rule, "all avatars") { count(rule, cells) == 7 }
        tap(rule, "People")
        tap(rule, "Child")
        // People and then Child narrow the grid to the one child avatar.
        until(rule, "the child avatar") { count(rule, cells) == 1 }
        tap(rule, "Animals")
        until(rule, "the animal avatars") { count(rule, cells) == 3 }
        tap(rule, cells)
        tap(rule, "Save avatar")
        until(rule, "the sheet to close") { !shown(rule, "Choose an avatar") }
        // The expected URL is the fox image, so the tapped animal cell is the fox.
        assertEquals("/avatars/animals/fox.png", serverUser().str("avatar_url"))
        assertEquals("/avatars/animals/fox.png", model(rule).user?.str("avatar_url"))
    }

    @Test
    fun preferencesAreSavedAndTakeEffect() {
        openProfile()
        select("speed")
        tap(rule, "1.25×")
        select("topic")
        tap(rule, "Travel")
        select("language")
        tap(rule, "简体中文")
        // The setting label appearing in Chinese shows that the language change takes effect at
        // once.
        waitFor(rule, "播放速度")
        until(rule, "the saved preferences") {
            call(rule, "/api/app/v1/me/preferences").let {
                // The server must hold all three values, with the language stored as "zh-CN".
                it.optDouble("speed") == 1.25 && it.optString("topic") == "Travel" && it.optString("language") == "zh-CN"
            }
        }
        // The preferred topic is the catalog's topic.
        tab(rule, "系统课程")
        waitFor(rule, "At the airport")
        assertTrue(shown(rule, "旅行"))
        // The tab shows the topic translated, while the model keeps the untranslated "Travel".
        assertEquals("Travel", model(rule).catalogTopic)
    }

    @Test
    fun goalsAreSavedAndShown() {
        openProfile()
        tap(rule, "Learning progress")
        // The daily goal before any edit is 15 minutes.
        waitFor(rule, "0 / 15 min")
        replace(rule, "20", 0)
        replace(rule, "140", 1)
        tap(rule, "Save goals")
        waitFor(rule, "0 / 20 min")
        assertTrue(shown(rule, "0 / 140 min"))
        val progress = call(rule, "/api/app/v1/me/learning/progress")
        // Minutes are stored as seconds: 20 × 60 = 1200 and 140 × 60 = 8400.
        assertEquals(1200, progress.optInt("daily_goal_seconds"))
        assertEquals(8400, progress.optInt("weekly_goal_seconds"))
    }

    @Test
    fun deleteAccountNeedsTheAccountEmail() {
        val email = openProfile()
        val id = model(rule).user!!.str("id")
        tap(rule, "Delete account")
        waitFor(rule, "This deletes your account and its learning data for good. Type your account email to confirm.")
        // The nickname field is first; the sheet's email field second.
        replace(rule, "someone.else@example.com", 1)
        tap(rule, "Delete account", index = 1)
        // A wrong email leaves the account in place, both in the app and on the server.
        waitFor(rule, "Deletion could not be confirmed. Check your connection and retry.")
        assertEquals(id, model(rule).user?.str("id"))
        assertEquals(id, serverUser().str("id"))
        // Trimmed and case-insensitive.
        replace(rule, "  ${email.uppercase()} ", 1)
        tap(rule, "Delete account", index = 1)
        // A confirmed deletion returns to sign-in and clears the model's user.
        waitFor(rule, "Send verification code")
        assertNull(model(rule).user)
        // Signing in with the address again makes a new account: the old one is gone.
        signIn(rule, email)
        assertNotEquals(id, model(rule).user?.str("id"))
    }

    @Test
    fun signOutReturnsToSignIn() {
        openProfile()
        tap(rule, "Sign out")
        waitFor(rule, "Send verification code")
        assertNull(model(rule).user)
        // The tabs go away along with the user.
        assertFalse(shown(rule, "Personal settings"))
    }
}
