package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Goals are entered in minutes; the API expects seconds.
internal suspend fun saveGoalsAndLoad(m: AppModel, dailyState: MutableState<String>, weeklyState: MutableState<String>, dataState: MutableState<JSONObject?>, errorState: MutableState<String?>) {
    // Non-numeric input falls back to 15 daily or 105 weekly minutes (15 sends 900 seconds);
    // progress reloads only after the PUT succeeds.
    try { val api = m.api; val body = obj("daily_goal_seconds" to (dailyState.value.toIntOrNull() ?: 15) * 60, "weekly_goal_seconds" to (weeklyState.value.toIntOrNull() ?: 105) * 60); api.request("/api/app/v1/me/learning/goals", "PUT", body); loadProgress(m, dataState, dailyState, weeklyState, errorState) }
    catch (e: Exception) { if (e is CancellationException) throw e; errorState.value = e.message }
}
