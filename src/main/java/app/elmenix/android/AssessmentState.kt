package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

// The state steps behind AssessmentStartPost, AssessmentAnswerPut, AssessmentFinishPut and
// AssessmentResumeLoad, the same as the local load, show and resume in Assessment.

// Sends one placement request through the placement cache; true on success. Ignored, and
// false, while another request is running. The error text is empty when there is no error.
suspend fun loadAssessment(
    model: AppModel,
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject?>,
    method: String = "GET",
    body: JSONObject? = null,
): Boolean {
    if (busy.value) return false
    busy.value = true
    error.value = ""
    return try {
        data.value = model.placement.load(identity, method, body)
        true
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = e.message.orEmpty()
        false
    } finally {
        busy.value = false
    }
}

// Shows question n, clamped to the list, with its saved answer selected (or none).
fun showAssessment(data: MutableState<JSONObject?>, index: MutableIntState, selected: MutableIntState, n: Int) {
    val questions = data.value?.objects("questions") ?: emptyList()
    val next = n.coerceIn(0, maxOf(0, questions.lastIndex))
    val answers = data.value?.optJSONObject("profile")?.optJSONObject("active")?.optJSONObject("answers")
    index.intValue = next
    selected.intValue = questions.getOrNull(next)?.str("id")?.let { answers?.optInt(it, -1) } ?: -1
}

// Shows the first question without a saved answer, or the last one when all are answered.
fun resumeAssessment(data: MutableState<JSONObject?>, index: MutableIntState, selected: MutableIntState) {
    val questions = data.value?.objects("questions") ?: emptyList()
    val answers = data.value?.optJSONObject("profile")?.optJSONObject("active")?.optJSONObject("answers")
    val next = questions.indexOfFirst { answers?.has(it.str("id")) != true }
    showAssessment(data, index, selected, if (next >= 0) next else questions.lastIndex)
}
