/*
 * Downloads lesson audio over HTTPS into the app cache directory and serves later requests from
 * disk. Each URL maps to a file named by the hex SHA-256 of the URL. fetch returns a non-empty
 * cached file, or else joins or starts a shared download kept in the pending map, so concurrent
 * callers for one URL await the same Deferred. At most two downloads run at once, each written to
 * a temporary file, renamed into place, then followed by trimming the directory by age. Errors
 * inside the download give null instead of throwing.
 */
package app.elmenix.android

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

class AudioCache(context: Context) {
    private val directory: File = File(context.cacheDir, "lesson-audio").also { it.mkdirs() }
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val permits = Semaphore(2)
    private val pending = ConcurrentHashMap<String, Deferred<File?>>()

    /**
     * A zero-length file counts as absent, so fetch downloads it again.
     */
    fun cached(url: String): File? =
        file(url).takeIf { it.exists() && it.length() > 0L }

    private fun file(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // The 32 digest bytes become 64 hex characters, so the name length is fixed whatever the
        // URL.
        val name = digest.joinToString("") { "%02x".format(it) } + ".audio"
        return File(directory, name)
    }

    fun warm(url: String?) {
        if (url.isNullOrBlank()) return
        // The result is dropped; the work runs on the class scope, so it continues after the
        // caller returns.
        scope.launch { fetch(url) }
    }

    suspend fun fetch(url: String, progress: (Double?) -> Unit = {}): File? {
        cached(url)?.let { return it }
        // A second caller for the same URL awaits the first caller's Deferred, and its own
        // progress lambda is not called.
        val work = pending.computeIfAbsent(url) {
            scope.async {
                permits.withPermit {
                    runCatching {
                        require(url.startsWith("https://"))
                        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                            check(response.isSuccessful)
                            val body = response.body ?: error("Missing audio")
                            // A declared length over 64 MiB fails here; an unknown length of -1
                            // passes and is capped in the loop.
                            check(body.contentLength() <= 64L * 1024 * 1024); val destination = file(url)
                            val partial = File(directory, destination.name + ".tmp")
                            try {
                                body.byteStream().use { input ->
                                    partial.outputStream().use { output ->
                                        val buffer = ByteArray(8192)
                                        var written = 0L
                                        while (true) {
                                            val count = input.read(buffer)
                                            if (count < 0) break
                                            written += count
                                            check(written <= 64L * 1024 * 1024)
                                            output.write(buffer, 0, count)
                                            // For example, 4096 bytes written of 8192 gives 0.5;
                                            // null is reported when the length is unknown or zero.
                                            progress(if (body.contentLength() > 0) {
                                                written.toDouble() / body.contentLength()
                                            } else null)
                                        }
                                    }
                                }
                                check(partial.length() > 0L)
                                // Renaming only after a complete write means cached never returns
                                // a partly written file.
                                check(partial.renameTo(destination))
                            } catch (error: Throwable) {
                                partial.delete()
                                throw error
                            }; partial.delete()
                            // Evict the oldest files while the cache is over its size limit.
                            var total = 0L
                            directory.listFiles()?.forEach { total += it.length() }
                            directory.listFiles()?.sortedBy { it.lastModified() }?.forEach { old ->
                                if (total > 192L * 1024 * 1024) {
                                    if (old != destination) {
                                        total -= old.length(); old.delete()
                                    }
                                }
                            }
                            destination
                        }
                    }.getOrNull()
                }
            }
        }
        try {
            return work.await()
        } finally {
            // The two-argument remove drops the entry only while it still maps to this Deferred.
            pending.remove(url, work)
        }
    }
}
