/*
 * Helpers for the lesson screen: answer text normalization, media URL resolution, guarded swapping
 * of locale text into a module's JSON, highlight ranges within a token, error filtering, and
 * playback and scroll checks. The functions keep no state; only localizedModule uses the private
 * path lookup and field whitelist.
 */
package app.elmenix.android

import java.net.URI
import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * NFKC runs before trim, so compatibility characters such as the ideographic space become plain
 * spaces that trim removes; Locale.ROOT keeps lowercasing independent of the device language.
 */
internal fun normalizeAnswer(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .trim().lowercase(Locale.ROOT)
        .map { when (it) { '‘', '’' -> '\''; else -> it } }
        .joinToString("")
        .replace(Regex(""), " ")

// The system property elmenix.media points media at another host.
internal fun mediaURL(path: String): String =
    URI(System.getProperty("elmenix.media") ?: "https://media-host.example/").resolve(path).toString()

/**
 * Whole-path whitelist; numeric segments index arrays, so dialogue.3.zh passes while dialogue.3.en
 * or a bare dialogue does not.
 */
private val translatableFields = Regex("""^(?:zh_title|scene|practice_brief\.goal_zh|(?:dialogue|explanation)\.\d+\.zh|grammar\.(?:title|zh_title|formula|source|rule_zh)|grammar\.examples\.\d+\.zh|extension\.(?:title|zh_title)|extension\.paragraphs\.\d+\.zh)$""")

// Applies the localized fields only when every source guard still matches the module
// and each replaced field is a known translatable string.
internal fun localizedModule(raw: JSONObject, locale: String): JSONObject {
    if (locale !in listOf("", "", "", "") || raw.optJSONObject("localizations")?.optJSONObject(locale) == null) return raw
    val localization = raw.optJSONObject("localizations")!!.getJSONObject(locale)
    val fields = localization.optJSONObject("fields") ?: return raw
    val guards = localization.optJSONObject("source_guards") ?: return raw
    if (guards.length() == 0) return raw
    // Each guard names a path whose current value must still equal the guard string; once the
    // source text changes, the whole localization is skipped and raw itself is returned.
    if (guards.keys().asSequence().any { field -> guards.opt(field) !is String || raw.valueAt(field) != guards.opt(field) }) return raw
    // All or nothing: one unknown path or non-string value rejects every field, and because each
    // target must already hold a string, no new keys are ever created.
    if (fields.keys().asSequence().any { field ->
            !translatableFields.matches(field)
                || fields.opt(field) !is String
                || raw.valueAt(field) !is String
        }) return raw

    // Round-trips through text to get a separate copy, so the writes below leave raw unchanged.
    val module = JSONObject(raw.toString())
    fields.keys().forEach { field ->
        val path = field.split(*charArrayOf())
        val parent = if (path.size == 1) module else module.valueAt(path.dropLast(1).joinToString("."))
        val key = path.last()
        when (parent) {
            is JSONObject -> parent.put(key, fields.get(field))
            is JSONArray -> parent.put(key.toInt(), fields.get(field))
        }
    }
    return module
}

/**
 * Walks the path from this value; a missing key, a non-numeric array index or a scalar partway
 * yields null instead of throwing.
 */
private fun Any.valueAt(field: String): Any? = field.split(*charArrayOf()).fold<String, Any?>(this) { cursor, key ->
    when (cursor) {
        is JSONObject -> cursor.opt(key)
        is JSONArray -> key.toIntOrNull()?.let(cursor::opt)
        else -> null
    }
}

/**
 * Shifts absolute marked ranges into token offsets, clipped to the token without trailing
 * whitespace. For token "hello " at start 10, 12..20 becomes 2..4; a range ending before the token
 * is empty and dropped.
 */
internal fun tokenHighlightRanges(
    token: String,
    start: Int,
    marked: List<IntRange>,
): List<IntRange> =
    marked.mapNotNull { range ->
        val lower = max(range.first - start, 0)
        val upper = min(range.last - start + 1, token.trimEnd().length)
        (lower until upper).takeIf { it.count() > 0 }
    }

internal fun visibleLessonError(message: String?): String? =
    message?.takeUnless {
        it.contains("Audio coverage exceeds observed playback time", ignoreCase = true)
            || it.contains("Learning session expired", ignoreCase = true)
            || it.contains("本次学习已超时")
    }

/**
 * With start 2 and end 5, observed 1 gives 2 and observed 5 gives null; a null end never gives
 * null.
 */
internal fun sentencePlaybackPosition(observed: Double, start: Double, end: Double?): Double? =
    if (end != null && observed >= end) null else max(start, observed)

internal fun dialogueNeedsScroll(top: Int, bottom: Int, viewportTop: Int, viewportBottom: Int): Boolean =
    top < viewportTop || bottom > viewportBottom
