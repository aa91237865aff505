package app.elmenix.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.util.concurrent.CancellationException

internal suspend fun submitWordIssue(
    model: AppModel,
    draft: WordIssueDraft,
    idempotencyKey: String,
    close: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        model.api.request("/api/app/v1/me/feedback", "POST", draft.payload(), idempotencyKey = idempotencyKey)
        close()
    } catch (failure: Exception) {
        // Coroutine cancellation is rethrown so it propagates instead of showing as an error.
        if (failure is CancellationException) throw failure
        error.value = failure.message
    } finally {
        // Cleared after success, failure and cancellation alike.
        sending.value = false
    }
}

/**
 * Sends the draft through submitWordIssue. The Idempotency-Key joins the user with the draft, so a
 * retry of one report is stored once while each new report is stored on its own.
 */
internal suspend fun sendFeedback(
    model: AppModel,
    draft: WordIssueDraft,
    userId: String?,
    close: () -> Unit,
    setError: (String?) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    val error = mutableStateOf<String?>(null)
    val sending = mutableStateOf(true)
    submitWordIssue(model, draft, "${userId.orEmpty()}:${draft.requestId}", close, error, sending)
    setError(error.value)
    setSending(sending.value)
}
