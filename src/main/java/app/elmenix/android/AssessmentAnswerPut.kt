/*
 * Sends one answer as a PUT body of attempt id, profile revision, question id and selected option;
 * the boolean from loadAssessment gates the move forward.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Submits the selected answer and advances to the next question on success.
suspend fun assessmentAnswerPut(
    attempt: JSONObject,
    profile: JSONObject,
    question: JSONObject,
    selected: MutableIntState,
    model: AppModel,
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject?>,
    index: MutableIntState,
) {
    val answered = obj(
        "id" to attempt.str("id"),
        "revision" to profile.optInt("revision"),
        "question" to question.str("id"),
        "answer" to selected.intValue,
        "finish" to false,
    )
    if (loadAssessment(model, identity, busy, error, data, "PUT", answered))
        // Requests the index after the current one, so answering at 3 requests 4; a false result
        // leaves index untouched.
        showAssessment(data, index, selected, index.intValue + 1)
}
