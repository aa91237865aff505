/*
 * Saves and reloads daily and weekly study goals through the app's API, keeping the goal text
 * fields, progress data and an error message in Compose state. Saving sends a PUT, then reloads
 * progress so the fields show the stored values. Both functions rethrow cancellation and store
 * other failure messages.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Goals are entered in minutes; the API expects seconds.
internal suspend fun saveGoalsAndLoad(m: AppModel, dailyState: MutableState<String>, weeklyState: MutableState<String>, dataState: MutableState<JSONObject?>, errorState: MutableState<String?>) {
    // Blank or non-numeric input falls back to 15 daily and 105 weekly minutes, so "abc" in the
    // daily field sends 900 seconds.
    try { val body = obj("daily_goal_seconds" to (dailyState.value.toIntOrNull() ?: 15) * 60, "weekly_goal_seconds" to (weeklyState.value.toIntOrNull() ?: 105) * 60); m.api.request("/api/app/v1/me/learning/goals", "PUT", body); loadProgress(m, dataState, dailyState, weeklyState, errorState) }
    catch (e: Exception) { if (e is CancellationException) throw e; errorState.value = e.message }
}

// Loads the study progress and goals; the goal fields get the stored goals in minutes.
internal suspend fun loadProgress(m: AppModel, dataState: MutableState<JSONObject?>, dailyState: MutableState<String>, weeklyState: MutableState<String>, errorState: MutableState<String?>) {
    try {
        val data = m.api.request("/api/app/v1/me/learning/progress")
        dataState.value = data
        // Integer division truncates, so 150 seconds shows as "2". A missing key leaves the typed
        // value in place.
        if (data.has("daily_goal_seconds")) dailyState.value = (data.optInt("daily_goal_seconds") / 60).toString()
        if (data.has("weekly_goal_seconds")) weeklyState.value = (data.optInt("weekly_goal_seconds") / 60).toString()
        // A previous error is cleared only after a successful load.
        errorState.value = null
    } catch (e: Exception) { if (e is CancellationException) throw e; errorState.value = e.message }
}
