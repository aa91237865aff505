package app.elmenix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reloads rewards and themes, then puts the theme whose items hold the given item on the page.
 * A failed reload leaves its message in the error state.
 */
internal suspend fun collectionsPageJob(
    model: AppModel,
    item: JSONObject,
    page: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loading.value = true
    error.value = null
    try {
        reloadModel(model)
        error.value = model.accountError
        page.value = model.themes.firstOrNull { theme -> objects(theme, "items").any { str(it, "id") == str(item, "id") } }
    } finally {
        // Also runs on cancellation, so loading never stays on.
        loading.value = false
    }
}
