package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Loads the current attempt and, on success, jumps to the first unanswered question.
suspend fun assessmentResumeLoad(
    model: AppModel,
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject?>,
    index: MutableIntState,
    selected: MutableIntState,
) {
    // On a failed load, index and selection stay untouched, so the screen keeps its previous
    // position.
    if (loadAssessment(model, identity, busy, error, data)) {
        resumeAssessment(data, index, selected)
    }
}
