/*
 * Keeps one placement JSON object per user in a memory map backed by a string store, and fetches
 * it through the injected request function. load runs under the mutex: a GET within a minute of
 * the last fetch returns the held copy, and otherwise request runs and its result goes to the map,
 * the fetch time and the store. Fetch times are never persisted, so the first GET after
 * construction always calls request.
 */
package app.elmenix.android

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class PlacementCache(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val request: suspend (String, String, JSONObject?) -> JSONObject,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val removeStored: (String) -> Unit = {},
) {
    private val mutex = Mutex()
    private val memory = mutableMapOf<String, JSONObject>()
    // Time of the last successful request per key; a failed non-GET drops it so the next GET
    // fetches again.
    private val refreshed = mutableMapOf<String, Long>()

    constructor(context: Context, api: ElmeNixApi) : this(
        read = {
            context.getSharedPreferences("placement-v1", Context.MODE_PRIVATE).getString(it, null)
        },
        write = { key, value ->
            context.getSharedPreferences("placement-v1", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
        },
        request = { user, method, body ->
            api.request(
                path = "/api/app/v1/me/placement",
                method = method,
                body = body,
                expectedUser = user,
            )
        },
        removeStored = {
            context.getSharedPreferences("placement-v1", Context.MODE_PRIVATE)
                .edit()
                .remove(it)
                .apply()
        },
    )

    private fun key(user: String) = "https://app-host.example/$user"

    // Checks memory, then the store; stored text that fails to parse yields null and is not
    // cached, and an empty user returns null without reading either.
    fun cached(user: String): JSONObject? {
        if (user.isEmpty()) return null
        val key = key(user)
        return memory[key] ?: runCatching { read(key)?.let(::JSONObject) }.getOrNull()?.also {
            memory[key] = it
        }
    }

    suspend fun remove(user: String) = mutex.withLock {
        val key = key(user)
        memory.remove(key)
        refreshed.remove(key)
        removeStored(key)
    }

    suspend fun load(user: String, method: String = "GET", body: JSONObject? = null): JSONObject? = mutex.withLock {
        require(user.isNotEmpty())
        val key = key(user)
        val held = cached(user)
        // With refreshed at 1_000 and now at 50_000 the gap is 49_000, so the held copy is
        // returned; at 61_000 the gap is 60_000 and a request is made.
        val fresh = method == "GET" && held != null && refreshed[key]?.let { now() - it < 60_000 } == true
        if (fresh) return held
        return try {
            request(user, method, body).also {
                memory[key] = it
                refreshed[key] = now()
                write(key, it.toString())
            }
        } catch (cause: Exception) {
            if (method != "GET") {
                refreshed.remove(key)
            }
            // Rethrown before the fallback so cancellation never becomes a stale result.
            if (cause is CancellationException) throw cause
            // A failed read falls back to the cached copy.
            if (method == "GET" && held != null && cause !is ApiFailure) held else throw cause
        }
    }

}
