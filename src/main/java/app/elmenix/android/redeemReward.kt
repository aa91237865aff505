/*
 * Redeems the given quantity through the model and closes the sheet on success. Busy is held true
 * for the whole call and cleared in finally. The old error is cleared first, a failure's message
 * goes into error, and cancellation is rethrown.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun redeemReward(
    model: AppModel,
    quantity: Int,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        model.reward("redeem", quantity = quantity)
        close()
    } catch (actionError: Exception) {
        if (actionError is CancellationException) throw actionError
        error.value = actionError.message
    } finally {
        busy.value = false
    }
}
