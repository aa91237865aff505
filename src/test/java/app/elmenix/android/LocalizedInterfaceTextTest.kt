package app.elmenix.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

// localizedInterfaceText's lookup order: primary, fallback object, fallback array by locale index, the key.
class LocalizedInterfaceTextTest {
    @Test
    fun eachSourceIsTriedInTurnAndBlankCountsAsMissing() {
        val primary = JSONObject("""{"a":{"de":"A primary","fr":" "}}""")
        val fallback = JSONObject("""{"a":{"fr":"A fallback"},"b":["b zh-CN","b zh-TW","b ko"],"c":["c zh-CN"]}""")
        fun text(key: String, locale: String) = localizedInterfaceText(primary, fallback, key, locale)
        assertEquals("A primary", text("a", "de"))
        assertEquals("A fallback", text("a", "fr"))
        assertEquals("b ko", text("b", "ko"))
        assertEquals("b", text("b", "en")) // English has no place in the arrays
        assertEquals("c", text("c", "ko"))
        assertEquals("d", text("d", "de"))
    }
}
