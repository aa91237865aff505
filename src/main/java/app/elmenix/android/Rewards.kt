/*
 * Builds the home screen as a lazy list holding a rewards summary, a collection heading, one
 * cabinet row per theme and a footer, with overlays drawn on top of it. Two pieces of local state
 * choose the overlays: `panel` picks the rules or redeem panel, and `sheetItem` holds the item
 * whose sheet is open. Child rows set this state through callbacks, and closing an overlay clears
 * it. Ticket pacing and available minutes are read from the model's rewards JSON before the list
 * is built.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.max

@Composable
fun Home(m: AppModel, study: () -> Unit, draw: (JSONObject?) -> Unit, collections: (() -> Unit)? = null) {
    var panel by remember { mutableStateOf("") }
    var sheetItem by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val r = m.rewards
    // Converts seconds per ticket into whole minutes, never below 1. With no settings, 3600 / 60
    // gives 60; a value of 30 gives 0, which is raised to 1.
    val perTicket = max(1, (r?.optJSONObject("settings")?.optInt("seconds_per_ticket", 3600) ?: 3600) / 60)
    val availableMinutes = (r?.optInt("available_seconds") ?: 0) / 60
    val owned = r?.optJSONObject("owned")
    // First item not yet owned, otherwise the first item at all.
    val featured = m.allItems.firstOrNull { owned?.has(str(it, "id")) != true }
        ?: m.allItems.firstOrNull()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        // Bottom clearance for the floating tab bar.
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 20.dp + LocalFloatingTabInset.current),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        item(key = "rewards") {
            // The panel callback keeps only its first argument, and that value picks the overlay
            // shown below the list.
            RewardsSummary(m, r, scope, featured, perTicket, availableMinutes, { p, _ -> panel = p }, { sheetItem = it }, draw, study, collections)
        }
        item(key = "collection-heading") { CollectionHeading(m) }
        items(m.themes.size, key = { "cabinet-" + str(m.themes[it], "id") }) { i ->
            CabinetRow(m.themes[i], m) { sheetItem = it }
        }
        item(key = "footer") { Footer(m) }
    }

    if (panel == "rules") Rules(m) { panel = "" }
    if (panel == "redeem") Redeem(m) { panel = "" }
    // The item is copied into a local val because the delegated var cannot be smart-cast after the
    // null check.
    val shown = sheetItem
    if (shown != null) {
        ItemSheet(m, shown,
            { sheetItem = null }) {
            sheetItem = null
            // Pass on the theme that contains this item.
            val theme = m.themes.firstOrNull { t -> objects(t, "items").any { str(it, "id") == str(shown, "id") } }
            draw(theme)
        }
    }

}
