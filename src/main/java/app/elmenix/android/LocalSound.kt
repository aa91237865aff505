/*
 * Keeps at most one MediaPlayer alive: each `play` first stops and releases the previous one, and
 * `stop` clears it.
 */
package app.elmenix.android

import android.content.Context
import android.media.MediaPlayer

/** Plays bundled raw sound resources, one at a time. */
class LocalSound(private val context: Context) {
    private var player: MediaPlayer? = null

    fun play(id: Int, loop: Boolean = false) {
        stop()
        // If `MediaPlayer.create` returns null, `player` stays null and nothing plays.
        player = MediaPlayer.create(context, id)?.apply {
            isLooping = loop
            start()
        }
    }

    fun stop() {
        player?.run {
            stop()
            release()
        }
        player = null
    }
}
