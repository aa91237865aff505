/*
 * Delegates to profileLoad with the model, loaded flag and preference error state.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState

internal suspend fun ProfileLoadEffect(
    model: AppModel,
    loaded: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
) {
    profileLoad(model, loaded, preferenceError)
}
