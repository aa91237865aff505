package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sign-in panel's code request, the same as Login's send(): a non-empty challenge switches the
 * panel to code entry, and retry_after starts the resend countdown (0 when absent).
 */
fun sendLoginCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: AppModel,
    error: MutableState<String?>,
    email: MutableState<String>,
    challenge: MutableState<String>,
    seconds: MutableIntState,
    code: MutableState<String>,
) {
    // Skipped while a send or verify is in flight.
    if (busy.value) return
    scope.launch {
        busy.value = true
        error.value = null
        try {
            val response = model.api.request("/api/app/v1/auth/email/send-code", "POST", obj("email" to email.value.trim()), false)
            challenge.value = response.str("challenge_id")
            seconds.intValue = response.optInt("retry_after")
            code.value = ""
        } catch (err: Exception) {
            // Cancellation is rethrown so the coroutine still cancels.
            if (err is CancellationException) throw err
            error.value = err.message
        } finally {
            busy.value = false
        }
    }
}
