package app.elmenix.android

import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs J4, J11, J12: the tabs and a sub-screen with both ways back, the catalog's filters and
// paging, and a unit's lessons with their module tiles (data: stubs/resources/stub-data.json).
@RunWith(RobolectricTestRunner::class)
class CourseJobsTest {
    @get:Rule val rule = appRule()

    @Test
    fun tabsAndAUnitPageWithBothWaysBack() {
        signIn(rule)
        waitFor(rule, "Redeem tickets")
        tab(rule, "Extension courses")
        waitFor(rule, "Festivals")
        tab(rule, "Personal settings")
        waitFor(rule, "Preferences")
        tab(rule, "System courses")
        waitFor(rule, "At the airport")
        tap(rule, "At the airport")
        waitFor(rule, "Unit 01 · At the airport")
        assertFalse("the bar hides on a sub-screen", shown(rule, "Personal settings"))
        systemBack(rule)
        until(rule, "the catalog again") { shown(rule, "Personal settings") && !shown(rule, "Unit 01 · At the airport") }
        tap(rule, "At the airport")
        waitFor(rule, "Unit 01 · At the airport")
        tap(rule, hasContentDescription("Back"))
        until(rule, "the catalog after the glass back button") { shown(rule, "Personal settings") && !shown(rule, "Unit 01 · At the airport") }
        tab(rule, "Home")
        waitFor(rule, "Redeem tickets")
    }

    @Test
    fun catalogTopicAndLevelFiltersAndLoadMore() {
        signIn(rule)
        tab(rule, "System courses")
        waitFor(rule, "At the airport")
        // 13 system units in pages of 12: the 13th comes with "Load more".
        assertFalse(shown(rule, "Free time"))
        tap(rule, "Load more")
        waitFor(rule, "Free time")
        assertFalse(shown(rule, "Load more"))
        tap(rule, "Course topic")
        tap(rule, "Kids")
        waitFor(rule, "My family")
        assertFalse(shown(rule, "At the airport"))
        assertTrue(shown(rule, "At school"))
        tap(rule, "CEFR Level")
        tap(rule, "Pre A1")
        until(rule, "the Pre-A1 kids units") { shown(rule, "Colors") && !shown(rule, "At school") }
        assertTrue(shown(rule, "My family"))
    }

    @Test
    fun unitPageListsLessonsAndOpensAModule() {
        signIn(rule)
        tab(rule, "System courses")
        tap(rule, "At the airport")
        waitFor(rule, "2 lessons")
        listOf("Checking in", "Going through security", "Open lessons", "Lesson explanation", "Extra knowledge").forEach { waitFor(rule, it) }
        // The second lesson's header expands it in place of the first; its Grammar tile opens that module.
        tap(rule, "Going through security")
        waitFor(rule, "Lesson 02   4 words")
        tap(rule, "Grammar")
        waitFor(rule, "Do I need to + verb?")
        tap(rule, hasContentDescription("Back"))
        until(rule, "the unit page") { shown(rule, "Open lessons") }
    }
}
