/*
 * Renders the profile language picker. It sets the menu state to language while the picker is
 * open, and saves the chosen locale through profilePreference.
 */
package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@Composable
internal fun ProfileLanguageSelect(
    model: AppModel,
    mutex: Mutex,
    menu: MutableState<String?>,
    loaded: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    syncing: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
) {
    // Because the effect is keyed on menu.value, it restarts whenever any menu opens or closes.
    // This means options load each time language becomes the open menu.
    LaunchedEffect(menu.value) { ProfileLanguageLoadEffect(model, menu) }
    ProfileSelect(
        "language",
        model.text("Language"),
        model.locale,
        model.availableLanguages,
        menu.value == "language",
        loaded.value,
        isLanguage = true,
        onOpen = { menu.value = if (it) "language" else null },
        onChange = { profilePreference(model, loaded, pending, mutex, syncing, preferenceError, "language", it) },
    )
}
