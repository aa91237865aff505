package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Reloads the model every five seconds while the home tab is shown and no destination is open */
suspend fun CoroutineScope.MainActivityPollLoop(
    model: AppModel,
    tab: MutableIntState,
    destination: MutableState<String>,
) {
    // The loop ends once the scope is cancelled, and delay also throws on cancellation, so nothing
    // runs after leaving.
    while (isActive) {
        // Skipped ticks still wait the full 5000 ms, so reloads happen at most every five seconds.
        if (tab.intValue == 0 && destination.value.isEmpty()) model.reload(true)
        delay(5000)
    }
}
