package app.elmenix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun drawMachine(
    model: AppModel,
    sound: LocalSound,
    theme: JSONObject,
    phase: MutableState<String>,
    receipt: MutableState<JSONObject?>,
    result: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    try {
        if (model.preferences.optBoolean("soundEffects", true)) {
            sound.play(R.raw.mixing, loop = true)
        }
        // Timing covers the reward call: if it takes 2000 ms the delay is 3500 ms; past 5500 ms
        // maxOf clamps it to 0.
        val start = System.currentTimeMillis()
        val reward = model.reward("draw", str(theme, "id"))
        // Keep the machine turning for at least 5.5 s before the capsule drops.
        delay(maxOf(0L, 5500L - (System.currentTimeMillis() - start)))
        sound.stop()
        val item =
                objects(theme, "items").firstOrNull {
                    str(it, "id") == str(reward, "item_id")
                }
                        ?: throw IllegalStateException("Unable to load rewards.")
        phase.value = "falling"
        delay(650)
        // Receipt and item are set before the phase switches, so "result" is never seen without
        // them.
        receipt.value = reward
        result.value = item
        phase.value = "result"
        AppAnalytics.event(
                "gacha_reveal",
                mapOf(
                        "theme_id" to str(theme, "id"),
                        "item_id" to str(item, "id"),
                        "result" to if (reward.optBoolean("is_new")) "new" else "repeat",
                ),
        )
    } catch (actionError: Exception) {
        // The mixing sound stops first. Cancellation is then rethrown so a cancelled draw stops
        // rather than showing an error and resetting to "ready".
        sound.stop()
        if (actionError is CancellationException) throw actionError
        error.value = actionError.message
        phase.value = "ready"
    }
}
