package app.elmenix.android

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

// initialLanguage maps the device locale to an interface language.
class InitialLanguageTest {
    @Test
    fun chineseByScriptOrRegionOthersByLanguage() {
        val cases = mapOf(
            "zh-Hant" to "zh-TW", "zh-HK" to "zh-TW", "zh-MO" to "zh-TW", "zh-TW" to "zh-TW",
            "zh-Hans-CN" to "zh-CN", "zh-SG" to "zh-CN", "pt-PT" to "pt-BR", "ja-JP" to "ja", "it-IT" to "en",
        )
        assertEquals(cases, cases.mapValues { initialLanguage(Locale.forLanguageTag(it.key)) })
        // Indonesian given by its legacy code (which Java 17 already reports as "id").
        assertEquals("id", initialLanguage(Locale("in", "ID")))
    }
}
