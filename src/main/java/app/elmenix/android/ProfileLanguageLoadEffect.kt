/*
 * Loads the language options only while the language menu is open.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState

internal suspend fun ProfileLanguageLoadEffect(model: AppModel, menu: MutableState<String?>) {
    if (menu.value == "language") model.loadLanguageOptions()
}
