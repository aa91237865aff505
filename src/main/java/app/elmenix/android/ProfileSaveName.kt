/*
 * Saves the trimmed nickname with a PUT request and replaces model.user with the response. It
 * reports the outcome through the message state and holds busy while the request runs.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun profileSaveName(
    model: AppModel,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    name: MutableState<String>
) {
    busy.value = true
    message.value = null
    try {
        model.user = model.api.request(
            "/api/app/v1/me/profile",
            method = "PUT",
            body = obj("nickname" to name.value.trim())
        )
        message.value = model.tr("已保存", "Saved")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Other failures show the exception's own message, which may be null.
        message.value = e.message
    } finally {
        busy.value = false
    }
}
