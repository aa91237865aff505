package app.elmenix.android

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// Background upload queue for practice attempts. Entries survive individual
// request failures and are only sent for the account that enqueued them.
//
// Entries are memory-only.
class PracticeOutbox(context: Context, private val api: ElmeNixApi, private val scope: CoroutineScope) {
    init {
        // Drop any previously persisted entries; the queue is kept in memory only.
        context.getSharedPreferences("practice-outbox", Context.MODE_PRIVATE)
            .edit().remove("entries").apply()
    }

    private val entries = mutableListOf<JSONObject>()
    private var identity: String? = null
    private var worker: Job? = null
    // Single-flight guard: keeps the 5s ticker from starting overlapping uploads.
    private var uploadJob: Job? = null
    private val errorState = mutableStateOf<String?>(null)
    private fun setError(value: String) {
        errorState.value = value
    }
    val error: String? get() = errorState.value

    // Restarts the upload worker for a new session; pending entries of the
    // previous identity are dropped.
    fun activate(user: String?) {
        if (identity == user && worker?.isActive == true) return
        worker?.cancel()
        uploadJob?.cancel()
        entries.clear()
        identity = user
        worker = if (user != null) scope.launch {
            while (isActive) {
                delay(5_000)
                // Single-flight: skip a tick while the previous upload is still
                // awaiting — otherwise slow requests make uploads overlap and the
                // same PUT is sent twice concurrently.
                val running = uploadJob
                if (running == null || !running.isActive) {
                    // This is a child of the worker, so cancelling the worker also cancels an
                    // upload in flight.
                    uploadJob = launch { upload(user) }
                }
            }
        } else null
    }

    fun enqueue(user: String, course: Int, question: Int, answer: String, version: String) {
        // Calls for any user other than the active identity are dropped.
        if (identity != user) return
        // Only one entry per course, question and version is kept. A later answer replaces the
        // queued one, so the newest answer is uploaded.
        entries.removeAll { it.optInt("course") == course && it.optInt("question") == question && it.str("version") == version }
        entries.add(obj("id" to UUID.randomUUID().toString(), "course" to course, "question" to question, "answer" to answer, "version" to version))
    }

    // Starts an upload now instead of waiting for the next tick; like a tick, it is skipped while
    // an upload runs, and it is a child of the worker.
    fun flush() {
        val user = identity ?: return
        val parent = worker?.takeIf { it.isActive } ?: return
        val running = uploadJob
        if (running == null || !running.isActive) uploadJob = scope.launch(parent) { upload(user) }
    }

    private suspend fun upload(user: String) {
        // Iterates a snapshot, because entries are removed here and enqueue() may add more while a
        // request is suspended.
        for (item in entries.toList()) {
            // Checked before every item, so entries are never sent once the session has moved to
            // another identity.
            if (identity != user) return // session changed mid-flight
            try {
                val path = "/api/app/v1/me/courses/${item.optInt("course")}/practice"
                api.request(path, "PUT", obj("id" to item.optInt("question"), "answer" to item.str("answer"), "version" to item.str("version")), expectedUser = user)
                // Removed only after the PUT returns, so a failed item stays queued for the next
                // tick.
                entries.remove(item)
            } catch (exception: CancellationException) {
                // Cooperative cancellation (activate() cancelling this upload on
                // session change): never swallow it or keep looping.
                throw exception
            } catch (exception: Exception) {
                // Any failure ends this pass. The remaining items wait for the next five-second
                // tick in their original order.
                return
            }
        }
    }
}
