package app.elmenix.android

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Loads the account's preferences for the profile. A dirty local copy wins over the server's
 * (see AppModel.loadPreferences). loaded stays false after a failure, so the selects stay disabled.
 */
internal suspend fun profileLoad(
    model: AppModel,
    loaded: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
) {
    try {
        model.loadPreferences(refresh = true)
        loaded.value = true
        preferenceError.value = null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        preferenceError.value = e.message
    }
}

/**
 * Changes one preference: the whole object is kept at once through model.cachePreferences (which
 * marks it dirty), the language or topic takes effect at once, and the object is then saved with
 * PUT /me/preferences in viewModelScope, so leaving the profile does not drop the save. The mutex
 * runs saves one at a time, and each sends the latest pending object; a save whose object was
 * already sent by an earlier one does nothing. On failure the change stays cached and dirty, and
 * the next change sends it again.
 */
internal fun profilePreference(
    model: AppModel,
    loaded: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    mutex: Mutex,
    syncing: MutableState<Boolean>,
    preferenceError: MutableState<String?>,
    key: String,
    value: Any,
) {
    // Until the account's preferences have loaded, a save could replace them with a partial object.
    if (!loaded.value) return
    val identity = model.user?.str("id") ?: return
    val next = JSONObject(model.preferences.toString()).put(key, value)
    model.cachePreferences(next)
    when (key) {
        "language" -> model.language(value as String)
        "topic" -> model.catalogTopic = value as String
    }
    pending.value = next
    preferenceError.value = null
    model.viewModelScope.launch {
        mutex.withLock {
            val body = pending.value ?: return@withLock
            syncing.value = true
            try {
                model.api.request("/api/app/v1/me/preferences", "PUT", body, expectedUser = identity)
                model.preferencesSaved(body, identity)
                if (pending.value === body) pending.value = null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                preferenceError.value = e.message
            } finally {
                syncing.value = false
            }
        }
    }
}
