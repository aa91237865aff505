/*
 * When Compose disposes the lesson page's effect, this stops playback and unregisters the
 * lifecycle observer from its owner.
 */
package app.elmenix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LessonPageDisposable(
    private val player: LessonPlayer,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        owner.lifecycle.removeObserver(observer)
    }
}
