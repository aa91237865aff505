/*
 * Verifies the challenge and code and passes the result to model.signedIn, keeping busy true for
 * the duration of the call.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun verifyCode(model: AppModel, busy: MutableState<Boolean>, error: MutableState<String?>, challenge: MutableState<String>, code: MutableState<String>) {
    busy.value = true
    error.value = null
    try {
        model.signedIn(model.api.verify(challenge.value, code.value))
    } catch (cause: Exception) {
        // Cancellation is rethrown so that it isn't shown as an error; any other failure's message
        // becomes the error.
        if (cause is CancellationException) throw cause
        error.value = cause.message
    } finally {
        busy.value = false
    }
}
