/*
 * Closes an attempt with a PUT whose body sets finish to true; model.reload runs only when
 * loadAssessment returns true.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Marks the attempt as finished and reloads the model on success.
suspend fun assessmentFinishPut(
    attempt: JSONObject,
    profile: JSONObject,
    model: AppModel,
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject?>,
) {
    // Without a revision in the profile, optInt sends 0.
    if (loadAssessment(
            model, identity, busy, error, data, "PUT",
            obj("id" to attempt.str("id"), "revision" to profile.optInt("revision"), "finish" to true),
        )
    ) model.reload()
}
