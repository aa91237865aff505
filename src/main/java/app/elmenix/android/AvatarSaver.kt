/*
 * Saves the chosen avatar with a PUT request and stores the response as the model's user, holding
 * savingState true until finally.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveAvatar(
    model: AppModel,
    json: JSONObject,
    close: () -> Unit,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
  savingState.value = true
  errorState.value = null
  try {
    model.user = model.api.request(
        "/api/app/v1/me/avatar",
        "PUT",
        obj("avatar_url" to ("https://app.example" + json.str("avatar"))),
    )
    close()
  } catch (error: CancellationException) {
    // Cancellation must keep propagating to the coroutine.
    throw error
  } catch (error: Exception) {
    // An exception without a message leaves errorState null, the same value as no error.
    errorState.value = error.message
  } finally {
    savingState.value = false
  }
}
