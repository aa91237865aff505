package app.elmenix.android

import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs J0-J2: the app starts on the sign-in screen, signs in with the mailed code, refuses a wrong
// code, and switches the interface language there; its privacy policy is read there too.
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @get:Rule val rule = appRule()

    @Test
    fun signsInWithTheMailedCode() {
        val email = signIn(rule)
        assertEquals(email, model(rule).user?.str("email"))
        listOf("Home", "System courses", "Extension courses", "Personal settings").forEach { assertTrue(it, shown(rule, it)) }
        assertFalse(shown(rule, "Send verification code"))
        // The session the app holds is the server's: an authenticated call answers for this account.
        assertEquals(900, call(rule, "/api/app/v1/me/learning/progress").optInt("daily_goal_seconds"))
    }

    @Test
    fun wrongCodeShowsTheErrorAndStays() {
        val email = fresh()
        val code = requestCode(rule, email)
        enterCode(rule, code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        waitFor(rule, "Incorrect code. Please try again.")
        assertTrue(shown(rule, "CHECK YOUR EMAIL"))
        assertNull(model(rule).user)
        // The code cells were cleared, and the mailed code still signs in.
        enterCode(rule, code)
        until(rule, "sign-in") { model(rule).user != null && shown(rule, "Home") }
    }

    @Test
    fun interfaceLanguageChangesOnTheSignInScreen() {
        waitFor(rule, "Send verification code")
        tap(rule, "English")
        tap(rule, "简体中文")
        waitFor(rule, "发送验证码")
        assertFalse(shown(rule, "Send verification code"))
        assertEquals("zh-CN", model(rule).locale)
    }

    @Test
    fun privacyPolicyOpensFromSignInAndCloses() {
        val paragraph = "ElmeNix uses your email address to send you the sign-in code and to identify your account."
        tap(rule, "Privacy policy")
        waitFor(rule, paragraph)
        tap(rule, hasContentDescription("Close"))
        assertFalse(shown(rule, paragraph))
        assertTrue(shown(rule, "Send verification code"))
    }
}
