/*
 * Deletes the account for the entered email, toggling the caller's busy and error state and
 * closing the sheet only if deletion returns.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteAccountSheetAction(
    model: AppModel,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        model.deleteAccount(email.value)
        dismiss()
    } catch (e: Exception) {
        // Cancellation is rethrown rather than shown as an error.
        if (e is CancellationException) throw e
        error.value = model.tr(
            "删除未完成，请检查网络后重试。",
            "Deletion could not be confirmed. Check your connection and retry."
        )
    } finally {
        busy.value = false
    }
}
