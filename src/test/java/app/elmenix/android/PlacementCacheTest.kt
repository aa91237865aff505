/*
 * Builds a PlacementCache over an in-memory map used as storage, a fake request and a hand-set
 * clock. The fake request logs each method and either throws the failure that is set or returns
 * the call count and the method. Tests load "u" and tell a fresh fetch from a served copy by that
 * count.
 */
package app.elmenix.android

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// PlacementCache: when a GET is served locally, what a failure falls back to, and what a change does.
class PlacementCacheTest {
    private var clock = 10_000L
    private val stored = mutableMapOf<String, String>()
    private val methods = mutableListOf<String>()
    private var failure: Exception? = null
    /**
     * "n" is the number of requests made so far, so an unchanged n means no request went out.
     */
    private val cache = PlacementCache({ stored[it] }, { key, value -> stored[key] = value }, { _, method, _ ->
        methods += method
        failure?.let { throw it }
        obj("n" to methods.size, "method" to method)
    }, { clock })

    private fun load(method: String = "GET") = runBlocking { cache.load("u", method, obj()) }

    @Test
    fun aGetIsServedLocallyFor60SecondsAfterASuccess() {
        load()
        // 10,000 + 59,999 ms is one millisecond short of 60 s, so the first copy is still served.
        clock = 69_999
        assertEquals(1, load()!!.optInt("n"))
        clock = 70_000
        assertEquals(2, load()!!.optInt("n"))
        // A copy read back from storage alone is never fresh.
        val restarted = PlacementCache({ stored[it] }, { _, _ -> }, { _, _, _ -> obj("n" to 9) }, { clock })
        assertEquals(9, runBlocking { restarted.load("u") }!!.optInt("n"))
    }

    @Test
    fun aFailedGetFallsBackToTheCachedCopyUnlessTheServerAnswered() {
        load()
        clock += 60_000
        failure = IOException("offline")
        assertEquals(1, load()!!.optInt("n"))
        // An ApiFailure means the server answered, so it is thrown rather than covered by the
        // cached copy.
        failure = ApiFailure(500, "Server error")
        assertTrue(runCatching { load() }.exceptionOrNull() is ApiFailure)
    }

    @Test
    fun aChangeBecomesTheCopyAndAFailedChangeInvalidatesIt() {
        load()
        load("PUT")
        assertEquals("PUT", load()!!.str("method"))
        failure = IOException("lost")
        runCatching { load("POST") }
        failure = null
        // The GET after the failed POST goes out again, as the method list shows, and returns the
        // new GET.
        assertEquals("GET", load()!!.str("method"))
        assertEquals(listOf("GET", "PUT", "POST", "GET"), methods)
    }
}
