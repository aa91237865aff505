package app.elmenix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Smoke test: MainActivity opens under Robolectric and its composition settles.
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opens() {
        composeRule.waitForIdle()
    }
}
