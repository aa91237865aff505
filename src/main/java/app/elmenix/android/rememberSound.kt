package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** A LocalSound kept for as long as the caller is composed; leaving stops what it plays. */
@Composable
fun rememberSound(): LocalSound {
    val context = LocalContext.current
    val sound = remember(context) { LocalSound(context) }
    DisposableEffect(sound) { onDispose { sound.stop() } }
    return sound
}
