/*
 * Plays one lesson audio clip at a time through MediaPlayer and exposes Compose state for the UI
 * to observe. play() stops any running playback and launches a coroutine. That coroutine waits for
 * the previous task, then gets a cached or downloaded file from prepare(), prepares and seeks the
 * player, takes transient audio focus and polls the position every 100 ms. Each coroutine keeps a
 * copy of the generation counter and changes shared state only while that copy still matches, so
 * an older run never overwrites a newer one. Heard ranges go to an AudioProgressReporter through
 * sample(), and playback can repeat when the loop preference is set.
 */
package app.elmenix.android

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class LessonPlayer(
    private val m: AppModel,
    private val scope: CoroutineScope,
    private val course: Int,
    private val module: String
) {
    var currentURL by mutableStateOf("")
        private set
    var playing by mutableStateOf(false)
        private set
    var preparing by mutableStateOf(false)
        private set
    var position by mutableDoubleStateOf(0.0)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var downloading by mutableStateOf(false)
        private set
    var downloadProgress by mutableStateOf<Double?>(null)
        private set

    private var player: MediaPlayer? = null
    /**
     * Incremented by every stop(); a playback coroutine compares its captured value against this
     * to detect that it has been superseded.
     */
    private var generation = 0
    private var task: Job? = null
    /**
     * URL of the most recent download request; progress and indicator updates from older downloads
     * are ignored once this changes.
     */
    private var downloadURL = ""
    /**
     * In-flight download, so a second prepare() for the same URL awaits it instead of fetching
     * again.
     */
    private var downloadJob: Deferred<File?>? = null
    private val audioManager = m.getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener { change -> if (change < 0) stop() }
        .build()

    /**
     * Returns the cached file if present, otherwise joins or starts a download; a null result
     * makes play() fall back to streaming the URL directly.
     */
    suspend fun prepare(url: String): File? {
        m.audio.cached(url)?.let { return it }
        val existing = downloadJob
        if (downloadURL == url && existing != null) return existing.await()
        downloadURL = url
        val download = scope.async {
            // The indicator appears only if the download runs longer than 150 ms, so quick fetches
            // never flash it.
            val indicator = launch {
                delay(150)
                downloading = true
                downloadProgress = null
            }
            try {
                m.audio.fetch(url) { p -> scope.launch { if (downloadURL == url) downloadProgress = p } }
            } finally {
                indicator.cancel()
                if (downloadURL == url) downloadProgress = 1.0
                // Keeps the completed bar visible for 250 ms before hiding it, unless a newer
                // download has taken over.
                scope.launch {
                    delay(250)
                    if (downloadURL == url) downloading = false
                }
            }
        }
        downloadJob = download
        return try {
            download.await()
        } finally {
            // Cleared only if no later call has replaced it with another download.
            if (downloadJob === download) downloadJob = null
        }
    }

    fun play(asset: JSONObject?, url: String, start: Double = 0.0, end: Double? = null) {
        val old = task
        // The old task is captured before stop() cancels it; the new coroutine joins it so the old
        // finally block releases its player and abandons focus first.
        stop()
        val gen = generation
        currentURL = url
        position = start
        preparing = true
        task = scope.launch {
            old?.join()
            do {
                var mp: MediaPlayer? = null
                var granted = false
                var last = start
                val reporter = asset?.let { AudioProgressReporter(m, course, module, it) }
                try {
                    error = null
                    mp = MediaPlayer().also { player = it }
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    val file = prepare(url)
                    mp.setDataSource(file?.absolutePath ?: url)
                    suspendCancellableCoroutine<Unit> { continuation ->
                        mp.setOnPreparedListener { if (continuation.isActive) continuation.resume(Unit) { _ -> } }
                        mp.setOnErrorListener { _, _, _ ->
                            if (continuation.isActive) continuation.cancel(Exception("Unable to play audio"))
                            true
                        }
                        mp.prepareAsync()
                    }
                    // Seeks only for a nonzero start, converting seconds to milliseconds, e.g.
                    // 12.5 becomes 12500.
                    if (start > 0) {
                        suspendCancellableCoroutine<Unit> { continuation ->
                            mp.setOnSeekCompleteListener {
                                // Detached after the first completion so a later seek cannot
                                // resume this finished continuation.
                                mp.setOnSeekCompleteListener(null)
                                if (continuation.isActive) continuation.resume(Unit) { _ -> }
                            }
                            mp.seekTo((start * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
                        }
                    }
                    mp.playbackParams = mp.playbackParams.setSpeed((m.preferences.optDouble("speed", 1.0)).toFloat())
                    // A refused focus request is turned into an error message through the catch
                    // below.
                    if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        throw IllegalStateException("Audio is busy. Please retry.")
                    }
                    mp.start()
                    granted = true
                    reporter?.start()
                    preparing = false
                    playing = true
                    position = start
                    while (isActive && mp.isPlaying) {
                        delay(100)
                        // A stop() or newer play() raised the generation, so this loop exits
                        // without touching state.
                        if (gen != generation) break
                        last = sample(mp, granted, end, last, asset, reporter)
                        val current = sentencePlaybackPosition(mp.currentPosition / 1000.0, start, end)
                        // A null position ends playback: the player is paused here rather than
                        // left running.
                        if (current == null) {
                            mp.pause()
                            playing = false
                            break
                        }
                        position = current
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    error = e.message
                    // Returning from the launch on error also skips the loop repetition below.
                    return@launch
                } finally {
                    if (gen == generation) {
                        playing = false
                        preparing = false
                    }
                    // Final sample records the range heard since the last poll; runCatching keeps
                    // a failure here from skipping release and focus abandonment.
                    runCatching { sample(mp, granted, end, last, asset, reporter) }
                    reporter?.finish()
                    mp?.release()
                    audioManager.abandonAudioFocusRequest(focus)
                    if (gen == generation) {
                        player = null
                        playing = false
                    }
                }
            } while (
                m.preferences.optBoolean("loop", false) &&
                module != "practice" &&
                run {
                    delay(2000)
                    isActive && gen == generation
                }
            )
        }
    }

    /**
     * Does not release the player; the cancelled coroutine's finally block does that.
     */
    fun stop() {
        preparing = false
        generation += 1
        task?.cancel()
        runCatching { player?.pause() }
        player = null
        playing = false
    }

    /**
     * Unlike stop(), suspends until the playback coroutine has finished its cleanup.
     */
    suspend fun close() {
        val job = task
        stop()
        job?.join()
    }

    // Reports the asset ranges heard since the last sample and returns the new sample position.
    private fun sample(
        player: MediaPlayer?,
        granted: Boolean,
        end: Double?,
        last: Double,
        asset: JSONObject?,
        reporter: AudioProgressReporter?
    ): Double {
        // Nothing is reported before playback actually started with focus granted.
        if (player == null || !granted) return last
        // Clamps to the clip end, e.g. end 20.0 with the player at 21.3 gives 20.0.
        val current = min(player.currentPosition / 1000.0, end ?: Double.MAX_VALUE)
        if (current <= last) return last
        asset?.objects("ranges")?.forEach { range ->
            val rangeStart = max(last, range.optDouble("start"))
            val rangeEnd = min(current, range.optDouble("end"))
            if (rangeEnd > rangeStart) reporter?.add(rangeStart, rangeEnd)
        }
        return current
    }
}
