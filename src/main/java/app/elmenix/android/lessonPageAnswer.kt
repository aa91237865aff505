/*
 * Checks a typed answer against the question's answer after normalizing both. A correct answer is
 * queued in the practice outbox and plays a praise sound, a wrong one plays a retry sound.
 * Progress is reported through the shared Compose states.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun lessonPageAnswer(
    player: LessonPlayer,
    q: JSONObject,
    m: AppModel,
    id: Int,
    sound: LocalSound,
    saving: MutableState<Boolean>,
    attemptCount: MutableIntState,
    feedbackReaction: MutableIntState,
    input: MutableState<String>,
    practice: MutableState<JSONObject?>,
    correct: MutableState<Boolean>,
    correctCount: MutableIntState,
    lastPraise: MutableIntState,
    wrong: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Both counters rise on every submission, right or wrong, before the check runs.
    saving.value = true
    attemptCount.intValue += 1
    feedbackReaction.intValue += 1
    player.stop()
    try {
        if (normalizeAnswer(input.value) == normalizeAnswer(str(q, "answer"))) {
            // This is enqueued before correct is set. With no signed-in user, error throws, its
            // message lands in error, and the answer is not marked correct.
            m.practiceOutbox.enqueue(
                m.user?.let { str(it, "id") } ?: error("Please sign in."),
                id,
                q.optInt("id"),
                input.value,
                practice.value?.let { str(it, "version") } ?: "",
            )
            correct.value = true
            correctCount.intValue += 1
            if (m.preferences.optBoolean("soundEffects", true)) {
                // Drops the praise played last. With lastPraise at great, only three remain, so
                // the same praise never plays twice running.
                val choices = listOf(
                    R.raw.great,
                    R.raw.awesome,
                    R.raw.excellent,
                    R.raw.nice_job,
                ).filter { it != lastPraise.intValue }
                lastPraise.intValue = choices.random()
                sound.play(lastPraise.intValue)
            }
        } else {
            wrong.value = true
            if (m.preferences.optBoolean("soundEffects", true)) sound.play(R.raw.try_again)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = e.message
    } finally {
        // saving clears on every path, cancellation included.
        saving.value = false
    }
}
