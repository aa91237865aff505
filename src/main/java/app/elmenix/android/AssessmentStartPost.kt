/*
 * Begins an attempt by sending a POST with a field-less obj() body through loadAssessment; only a
 * true result leads to showAssessment.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Starts a new attempt and shows its first question.
suspend fun assessmentStartPost(
    model: AppModel,
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject?>,
    index: MutableIntState,
    selected: MutableIntState,
) {
    if (loadAssessment(model, identity, busy, error, data, "POST", obj())) {
        // Passes 0 whatever index currently holds.
        showAssessment(data, index, selected, 0)
    }
}
