package app.elmenix.android

import org.json.JSONObject

/**
 * Order gives the index into the fallback arrays, so reordering shifts translations; English is
 * absent, so it never reaches that step.
 */
private val webTranslationLocales = listOf(
    "zh-CN", "zh-TW", "ko", "ja", "de", "id", "es", "pt-BR",
    "fr", "ar", "hi", "th", "vi", "tr"
)

/**
 * Looks up [key] per locale in [primary], then in [fallback], then in the fallback's
 * array indexed by [webTranslationLocales]; returns the key itself when nothing is found.
 */
fun localizedInterfaceText(
    primary: JSONObject,
    fallback: JSONObject,
    key: String,
    locale: String
): String =
    primary.optJSONObject(key)?.optString(locale)?.takeIf { it.isNotBlank() }
        ?: fallback.optJSONObject(key)?.optString(locale)?.takeIf { it.isNotBlank() }
        ?: webTranslationLocales.indexOf(locale).takeIf { it >= 0 }
            ?.let { fallback.optJSONArray(key)?.optString(it)?.takeIf { value -> value.isNotBlank() } }
        ?: key
