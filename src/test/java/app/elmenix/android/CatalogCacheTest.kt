package app.elmenix.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// CatalogCache keeps 24 pages, the oldest write going first, each fresh for five minutes.
class CatalogCacheTest {
    private var clock = 0L
    private val cache = CatalogCache<Int> { clock }

    @Test
    fun the25thKeyEvictsTheOldestWrite() {
        repeat(24) { cache.put("k$it", it) }
        cache.put("k0", 100) // a rewrite counts as the newest write
        cache.put("k24", 24)
        assertEquals(listOf(null, 2, 100, 24), listOf("k1", "k2", "k0", "k24").map(cache::peek))
    }

    @Test
    fun anEntryIsFreshForFiveMinutes() {
        cache.put("k", 1)
        clock = 299_999
        assertTrue(cache.fresh("k"))
        clock = 300_000
        assertFalse(cache.fresh("k"))
        assertEquals(1, cache.peek("k"))
    }
}
