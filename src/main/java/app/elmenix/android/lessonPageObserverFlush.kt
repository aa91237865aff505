/*
 * Passes its seven arguments unchanged and in order to lessonPageFlush and returns its result, so
 * the mutex and the session, pending, seconds and error states are shared with that call.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal suspend fun lessonPageObserverFlush(
    mutex: Mutex,
    module: String,
    model: AppModel,
    sessionState: MutableState<JSONObject?>,
    pendingState: MutableState<JSONObject?>,
    secondsState: MutableIntState,
    errorState: MutableState<String?>,
) = lessonPageFlush(mutex, module, model, sessionState, pendingState, secondsState, errorState)
