/*
 * Fetches a course's audio manifest and accepts a module's entry only when its recorded source
 * rows match rows rebuilt from the lesson pack, and its URL resolves to the expected audio. fetch
 * runs a blocking OkHttp call on the IO dispatcher and parses the body. track builds rows per
 * module, compares them, then returns the manifest entry with an absolute url.
 */
package app.elmenix.android

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object LessonMetadata {
    /**
     * Shared client; each whole call, body read included, is capped at 15 seconds.
     */
    val client: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    suspend fun fetch(path: String): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(mediaURL(path)).build()).execute().use {
            // A non-2xx status throws IllegalStateException, which track turns into null.
            if (!it.isSuccessful) error("Check failed.")
            JSONObject(it.body!!.string())
        }
    }

    /**
     * Any failure, whether network, bad JSON, unknown module or a mismatch below, yields null;
     * each return null exits track itself. Cancellation is rethrown, not turned into null.
     */
    suspend fun track(course: Int, module: String, pack: JSONObject, audio: String): JSONObject? = runCatching {
        val manifest = fetch("/audio/modules/$course/manifest.json")
        val item = manifest.optJSONObject("modules")?.optJSONObject(module) ?: return null
        // Row order and content must match the manifest's source array exactly, since the check
        // compares serialized JSON strings.
        val rows = when (module) {
            "explanation" -> objects(pack, module).map { listOf(str(it, "id"), str(it, "en"), str(it, "speaker_id", str(it, "speaker"))) }
            "dialogue" -> objects(pack, module).map { listOf(str(it, "id"), str(it, "en"), str(it, "speaker_id", str(it, "speaker"))) }
            "extension" -> {
                val part = pack.optJSONObject("extension") ?: return null
                listOf(listOf("extension-title", str(part, "title"))) + objects(part, "paragraphs").map { listOf(str(it, "id"), str(it, "en")) }
            }
            "grammar" -> {
                val part = pack.optJSONObject("grammar") ?: return null
                listOf(
                    listOf("grammar-title", str(part, "title")),
                    listOf("grammar-rule", str(part, "rule_en")),
                    listOf("grammar-formula", str(part, "formula")),
                ) + objects(part, "examples").map { listOf(str(it, "id"), str(it, "en")) }
            }
            else -> return null
        }
        // The manifest entry is used only if it was built from the same rows and points at the same audio.
        if (JSONArray(rows).toString() != item.optJSONArray("source")?.toString()) return null
        // Relative urls resolve against the course folder, so "a.mp3" becomes that folder plus
        // "a.mp3"; absolute urls pass through unchanged.
        val url = URI(mediaURL("/audio/modules/$course/")).resolve(str(item, "url")).toString()
        if (url != mediaURL(audio)) return null
        // put returns item, so the result is the entry with its url made absolute.
        item.put("url", url)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
