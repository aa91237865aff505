/*
 * Renders the playback speed picker over three fixed choices. Opening it sets the shared menu
 * state to speed, and closing it clears the menu state to null.
 */
package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@Composable
internal fun ProfileSpeedSelect(
    model: AppModel,
    mutex: Mutex,
    menu: MutableState<String?>,
    loaded: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    syncing: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
) {
    ProfileSelect(
        "speed",
        model.text("Playback speed"),
        model.preferences.optDouble("speed", 1.0).toString(),
        listOf("0.75" to "0.75×", "1.0" to "1×", "1.25" to "1.25×"),
        menu.value == "speed",
        loaded.value,
        isLanguage = false,
        onOpen = { menu.value = if (it) "speed" else null },
        onChange = { profilePreference(model, loaded, pending, mutex, syncing, preferenceError, "speed", it.toDouble()) },
    )
}
