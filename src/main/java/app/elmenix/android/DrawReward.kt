package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Draws a reward for the given theme and shows the matching item, keeping busy and error state in sync. */
suspend fun drawReward(
    model: AppModel,
    theme: JSONObject,
    collectionsBusy: MutableState<Boolean>,
    collectionsError: MutableState<String?>,
    collectionsDrawnItem: MutableState<JSONObject?>,
) {
    collectionsBusy.value = true
    collectionsError.value = null
    try {
        val reward = model.reward("draw", theme.str("id"))
        // If no item has the drawn id, this shows nothing rather than failing.
        collectionsDrawnItem.value = model.allItems.firstOrNull { it.str("id") == reward.str("item_id") }
    } catch (e: Exception) {
        // Rethrow cancellation so the coroutine stops, instead of showing it as an error message.
        if (e is CancellationException) throw e
        collectionsError.value = e.message
    } finally {
        // Runs on success, error and cancellation, so busy never stays stuck on.
        collectionsBusy.value = false
    }
}
