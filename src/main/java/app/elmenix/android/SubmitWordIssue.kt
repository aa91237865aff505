package app.elmenix.android

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

private suspend fun submitWordIssue(
    model: AppModel,
    draft: WordIssueDraft,
    identity: String,
    close: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        model.api.request("/api/app/v1/me/feedback", "POST", draft.payload(), idempotencyKey = identity)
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
