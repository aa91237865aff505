/*
 * Robolectric tests of AppModel against the shared local test server, each test building its own
 * model on the test Application. Most tests first sign the model in through a fresh email
 * challenge, then run its suspend calls on the main thread through onMain and compare JSON by its
 * string form. The language option tests instead write a cached options payload into shared
 * preferences before constructing the model, then read availableLanguages straight away. The
 * reward test records request bodies through RuleTap.
 */
package app.elmenix.android

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// AppModel's rules: language options, preference edits, catalog pages and reward ids.
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Language codes in the order of the app's languages list, used to build option payloads.
     */
    private val codes = languages.map { it.first }

    /**
     * Touching the server starts it before any model in this class sends a request.
     */
    init { TestServer.server }

    /**
     * Verifies a fresh challenge with its code, so the returned model already holds a user and a
     * session.
     */
    private fun signedInModel() = AppModel(app).also { m ->
        onMain { freshChallenge(m.api).let { (challenge, code) -> m.verifyEmail("", challenge, code) } }
    }

    /** A model built while [enabled] (code to enabled) is the language options payload cached just now. */
    private fun modelWithOptions(enabled: List<Pair<String, Boolean>>): AppModel {
        val payload = obj("version" to 1, "revision" to "r1",
            "languages" to JSONArray(enabled.map { obj("code" to it.first, "enabled" to it.second) }))
        // commit() writes synchronously, so the AppModel built next sees both the payload and the
        // time stamped now.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("elmenix-language-options-v1", payload.toString())
            .putLong("elmenix-language-options-v1-time", System.currentTimeMillis()).commit()
        return AppModel(app)
    }

    @Test
    fun languageOptionsFollowAValidPayloadAndAMismatchKeepsTheList() {
        // Every code enabled except ko, in reversed order: the accepted list keeps that order and
        // drops ko.
        val accepted = modelWithOptions(codes.reversed().map { it to (it != "ko") })
        assertEquals(codes.reversed() - "ko", accepted.availableLanguages.map { it.first })
        // Checked before the looper runs, so the network reload has not replaced the list yet.
        val initial = languages.filter { it.first !in setOf("ar", "hi") }
        // A payload lacking the last code, and one disabling en, both leave the initial list
        // unchanged.
        assertEquals(initial, modelWithOptions(codes.dropLast(1).map { it to true }).availableLanguages)
        assertEquals(initial, modelWithOptions(codes.map { it to (it != "en") }).availableLanguages)
    }

    @Test
    fun anEditStaysDirtyUntilThatSameValueIsSaved() {
        val m = signedInModel()
        val id = m.user!!.str("id")
        val edit = obj("speed" to 2)
        // Speed 2 becomes a local edit, which a refreshing load returns in place of the server's
        // copy.
        m.cachePreferences(edit)
        assertEquals(edit.toString(), onMain { m.loadPreferences(refresh = true) }.toString())
        // Saving a different value (1.5) leaves the edit dirty; only saving speed 2 itself clears
        // it.
        m.preferencesSaved(obj("speed" to 1.5), id)
        assertEquals(edit.toString(), onMain { m.loadPreferences(refresh = true) }.toString())
        m.preferencesSaved(edit, id)
        assertTrue(onMain { m.loadPreferences(refresh = true) }.has("topic")) // the server's copy
    }

    @Test
    fun anEditDuringALoadWinsOverTheFetchedValue() {
        val m = signedInModel()
        val edit = obj("speed" to 3)
        // Main.immediate starts the load at once, so the edit below lands while its request is in
        // flight.
        val load = CoroutineScope(Dispatchers.Main.immediate).async { m.loadPreferences(refresh = true) }
        m.cachePreferences(edit)
        spinUntil { load.isCompleted }
        assertEquals(edit.toString(), runBlocking { load.await() }.toString())
        assertEquals(edit.toString(), m.preferences.toString())
    }

    @Test
    fun moreRequestsTheNextPageAndMergesById() {
        val m = signedInModel()
        fun ids(key: String, topic: String, more: Boolean = false) =
            onMain { m.catalog(key, "system", "en", topic, "All", more = more) }.units.map { it.optInt("id") }
        // Key, kind, language, topic and level; the first page holds units 1 to 12, and more adds
        // unit 13.
        assertEquals((1..12).toList(), ids("all", ""))
        assertEquals((1..13).toList(), ids("all", "", more = true))
        // A unit already listed under the key (here: the list changed between pages) is not repeated.
        assertEquals(listOf(3, 7, 8, 9, 13), ids("shifted", "Everyday"))
        // The next page under "shifted" brings only units already listed, so the list stays the
        // same.
        assertEquals(listOf(3, 7, 8, 9, 13), ids("shifted", "", more = true))
    }

    @Test
    fun aLevelTheTopicLacksGivesAnEmptyPageThatIsNotCached() {
        val m = signedInModel()
        fun page(level: String, force: Boolean = false) = onMain { m.catalog("kids", "system", "en", "Kids", level, force) }
        // Kids has no B2 units: page 0 with nothing, and since it is not cached, the A1 load below
        // fetches.
        val empty = page("B2")
        assertEquals(0 to 0, empty.page to empty.units.size)
        assertEquals(listOf(6), page("A1").units.map { it.optInt("id") })
        // Within five minutes the key is served from cache unless forced.
        assertEquals(listOf(6), page("Pre-A1").units.map { it.optInt("id") })
        // Pre-A1 returned A1's cached units just above; forcing fetches its own, 4 and 5.
        assertEquals(listOf(4, 5), page("Pre-A1", force = true).units.map { it.optInt("id") })
    }

    @Test
    fun aFailedRewardIsRetriedWithItsIdAndASuccessClearsIt() = RuleTap().use { tap ->
        val m = signedInModel()
        fun redeem() = onMain { runCatching { m.reward("redeem") } }
        // Both redeems fail with 409 before any study time exists.
        repeat(2) { assertEquals(409, (redeem().exceptionOrNull() as ApiFailure).status) }
        onMain { // ten minutes of study pay for one ticket
            val session = m.api.request("/api/app/v1/me/learning/sessions", "POST", obj("course_id" to 51, "module" to "dialogue"))
            m.api.request("/api/app/v1/me/learning/sessions/${session.str("id")}", "PUT", obj("seconds" to 600))
        }
        assertEquals(1, redeem().getOrThrow().optInt("tickets"))
        assertEquals(409, (redeem().exceptionOrNull() as ApiFailure).status)
        val ids = tap.of("/me/rewards/redeem").map { it.body.str("id") }
        // Four redeem requests: the two failures and the success share one id, and the redeem
        // after the success gets a new one.
        assertEquals(4, ids.size)
        assertEquals(1, ids.take(3).toSet().size)
        assertNotEquals(ids[2], ids[3])
    }
}
