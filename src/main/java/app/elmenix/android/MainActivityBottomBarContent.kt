/*
 * Shows the bottom tab bar only while no destination is open, logging each tab choice before
 * updating the shared tab index.
 */
package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** The bottom nav, shown only when no destination is open */
@Composable
fun MainActivityBottomBarContent(
    model: AppModel,
    destination: MutableState<String>,
    tab: MutableIntState,
) {
    // An empty destination means the tabs are showing.
    if (destination.value.isEmpty()) ElmeNixBottomBar(model, tab.intValue) { i ->
        AppAnalytics.event("tab_select", mapOf("value" to listOf("home","courses","extensions","profile")[i]))
        // The index is logged first, so it must be 0 to 3 to match the four analytics names.
        tab.intValue = i
    }
}
