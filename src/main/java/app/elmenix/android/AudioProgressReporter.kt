package app.elmenix.android

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AudioProgressReporter(
  private val m: AppModel,
  private val course: Int,
  private val module: String,
  private val asset: JSONObject
) {
  private var receipt: JSONObject? = null
  private val ranges = mutableListOf<JSONObject>()
  private var pending: JSONObject? = null
  private val identity = m.user?.str("id")
  private var job: Job? = null
  private var finished = false

  /**
   * Merges into the last range when the new one starts inside it or within 0.001 of its end: 0–10
   * plus 10.0005–15 becomes 0–15. A range starting before the last one's start is kept apart.
   */
  fun add(start: Double, end: Double) {
    val last = ranges.lastOrNull()
    val coversLast = last != null && start >= last.optDouble("start") && start <= last.optDouble("end") + 0.001
    if (coversLast) last!!.put("end", maxOf(end, last.optDouble("end")))
    else ranges += obj("start" to start, "end" to end)
  }

  fun start() {
    // Repeat calls are ignored, so one loop at most runs per reporter.
    if (job != null) return
    job = m.viewModelScope.launch {
      // Once finished, give up after this many ticks if work is still left.
      var idleFlushes = 20
      while (isActive) {
        // Stops if the signed-in user changed, so progress is never sent under another account.
        if (m.user?.str("id") != identity) return@launch
        if (receipt == null) {
          try {
            receipt = m.api.request("/api/app/v1/me/audio-progress", "POST", obj(
              "course_id" to course,
              "module" to module,
              "asset" to asset.str("key"),
              "version" to asset.str("version")
            ))
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            // Retried on the next tick.
          }
        }
        val current = receipt
        if (current != null) try {
          if (pending == null && ranges.isNotEmpty()) {
            // Built once and kept until a PUT succeeds, so retries resend the same sequence; newer
            // ranges wait for the next payload.
            pending = obj(
              "course_id" to course,
              "module" to module,
              "asset" to asset.str("key"),
              "version" to asset.str("version"),
              "lease" to current.str("lease"),
              "sequence" to current.optInt("sequence") + 1,
              "ranges" to JSONArray(ranges.map { JSONObject(it.toString()) }),
              "rate" to m.preferences.optDouble("speed", 1.0)
            )
            ranges.clear()
          }
          val outbound = pending
          if (outbound != null) {
            try {
              receipt = m.api.request("/api/app/v1/me/audio-progress", "PUT", outbound)
              pending = null
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              // Pending payload is kept and sent again on the next tick.
            }
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // Retried on the next tick.
        }
        // The countdown only runs while work is left after finish(): 20 ticks at 3 s gives up
        // after about a minute.
        if (finished && (pending == null && ranges.isEmpty() || --idleFlushes <= 0)) return@launch
        delay(3_000)
      }
    }
  }

  fun finish() {
    finished = true
  }
}
