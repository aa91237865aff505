package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Reports the study time of one lesson module to its learning session. The session holds the
 * course_id and, once the server has opened it, its id. The seconds counted since the last report
 * move into pending, which is kept until the server accepts it, so a retry sends the same seconds
 * again. The mutex lets only one flush run at a time.
 */
internal suspend fun lessonPageFlush(
    mutex: Mutex,
    module: String,
    model: AppModel,
    sessionState: MutableState<JSONObject?>,
    pendingState: MutableState<JSONObject?>,
    secondsState: MutableIntState,
    errorState: MutableState<String?>,
) = mutex.withLock {
    val session = sessionState.value ?: return@withLock
    if (pendingState.value == null && secondsState.intValue > 0) {
        pendingState.value = obj("seconds" to secondsState.intValue)
        secondsState.intValue = 0
    }
    val report = pendingState.value ?: return@withLock
    try {
        // The session is opened on the first report that has time to send.
        val id = session.str("id").ifEmpty {
            model.api.request(
                "/api/app/v1/me/learning/sessions",
                "POST",
                obj("course_id" to session.optInt("course_id"), "module" to module),
            ).str("id").also { sessionState.value = JSONObject(session.toString()).put("id", it) }
        }
        model.api.request("/api/app/v1/me/learning/sessions/$id", "PUT", report)
        pendingState.value = null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // An expired session takes its report with it; the next flush opens a new session.
        if (e is ApiFailure && e.status == 410) {
            sessionState.value = JSONObject(session.toString()).apply { remove("id") }
            pendingState.value = null
        }
        errorState.value = e.message
    }
}
