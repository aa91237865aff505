package app.elmenix.android

import java.util.Locale

/** Maps a locale to a supported interface language, falling back to English. */
fun initialLanguage(locale: Locale): String {
    val raw = locale.language
    // Java may report Indonesian by its legacy code "in".
    return when (raw) {
        "zh" -> {
            // Traditional Chinese by script or by TW/HK/MO region; otherwise Simplified.
            if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-TW" else "zh-CN"
        }
        "pt" -> "pt-BR"
        "in" -> "id"
        "en", "ar", "de", "es", "fr", "hi", "id", "ja", "ko", "th", "tr", "vi" -> locale.language
        else -> "en"
    }
}
