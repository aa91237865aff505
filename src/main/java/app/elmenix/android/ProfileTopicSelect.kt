/*
 * Renders the preferred course topic picker from topic pairs passed in by the caller. It takes the
 * same menu, loaded, pending, syncing and error states as the speed and language pickers.
 */
package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@Composable
internal fun ProfileTopicSelect(
    model: AppModel,
    topics: List<Pair<String, String>>,
    mutex: Mutex,
    menu: MutableState<String?>,
    loaded: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    syncing: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
) {
    // The first element of each pair is the stored key, and the second is passed through
    // model.text for display. The chosen key is saved unchanged as a string.
    ProfileSelect(
        "topic",
        model.text("Preferred course topic"),
        str(model.preferences, "topic"),
        topics.map { it.first to model.text(it.second) },
        menu.value == "topic",
        loaded.value,
        isLanguage = false,
        onOpen = { menu.value = if (it) "topic" else null },
        onChange = { profilePreference(model, loaded, pending, mutex, syncing, preferenceError, "topic", it) },
    )
}
