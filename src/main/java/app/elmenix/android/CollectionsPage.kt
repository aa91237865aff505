/*
 * Shows a scrollable collection page with the ticket balance, a switch that hides unowned items,
 * each theme's collectibles and a button per theme to spend tickets on a random draw.
 * CollectionsPage keeps the selected item, a drawing flag and the last error in Compose state.
 * drawItem calls the API, refreshes the model in the background and selects the drawn item so it
 * opens in the item sheet. The sheet's action goes through openItem, which either places a pet
 * selection request on the model or passes a theme (or the item) to the draw callback.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CollectionsPage(m: AppModel, back: () -> Unit, draw: (JSONObject) -> Unit) {
    var ownedOnly by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    // True for the whole drawItem call; while set, every theme's draw button is disabled.
    var drawing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Reloads the model once when the page enters composition; the Unit key stops it from
    // rerunning on recomposition.
    LaunchedEffect(Unit) { m.reload() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        PageHeader(m.text("My collection"), back)
        // Shows 0 tickets while rewards is still null, for example before the first load finishes.
        val tickets = "${m.rewards?.optInt("tickets") ?: 0} ${m.text("tickets")}"
        Text(tickets, fontSize = 25.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.text("Owned only"), modifier = Modifier.weight(1f))
            Switch(checked = ownedOnly, onCheckedChange = { ownedOnly = it })
        }
        ErrorNotice(error)
        m.themes.forEach { theme ->
            Text(m.localized(theme, "title"), fontWeight = FontWeight.Bold)
            // Copy of the theme whose items are limited to owned ones when the switch is on
            val visibleTheme = JSONObject(theme.toString()).put("items", JSONArray(objects(theme, "items").filter { item ->
                !ownedOnly || (m.rewards?.optJSONObject("owned")?.has(str(item, "id")) == true)
            }))
            Cabinet(m, visibleTheme) { selected = it }
            // The theme's ticket cost comes from settings.ticket_costs keyed by theme id, and is 1
            // when rewards, settings or the key is missing; with 2 tickets and a cost of 3, the
            // button stays disabled.
            val cost = m.rewards?.optJSONObject("settings")?.optJSONObject("ticket_costs")?.optInt(str(theme, "id"), 1) ?: 1
            Action(m.text("Draw a collectible"), { scope.launch { drawItem(scope, m, theme, setDrawing = { drawing = it }, setError = { error = it }) { selected = it } } }, enabled = !drawing && m.rewards != null && (m.rewards?.optInt("tickets") ?: 0) >= cost, icon = Icons.Outlined.AutoAwesome)
        }
        Footer(m)
    }
    // The sheet exists only while an item is selected; dismissing it clears the selection.
    selected?.let { item -> ItemSheet(m, item, { selected = null }) { openItem(m, draw, { selected = it }, item) } }
}

/**
 * Clears the previous error before the request, and the finally block resets the drawing flag on
 * success or failure; an exception without a message shows "Draw failed".
 */
private suspend fun drawItem(scope: CoroutineScope, model: AppModel, theme: JSONObject, setDrawing: (Boolean) -> Unit, setError: (String?) -> Unit, setSelected: (JSONObject) -> Unit) {
    setDrawing(true)
    setError(null)
    try {
        val result = model.api.drawReward(str(theme, "id"))
        // Launched as its own coroutine so the drawn item is selected without waiting for the
        // reload.
        scope.launch { model.reload() }
        setSelected(result.getJSONObject("item"))
    } catch (error: Exception) {
        setError(error.message ?: "Draw failed")
    } finally {
        setDrawing(false)
    }
}

private fun openItem(model: AppModel, draw: (JSONObject) -> Unit, setSelected: (JSONObject?) -> Unit, item: JSONObject) {
    // Closes the sheet before either branch runs.
    setSelected(null)
    if (str(item, "kind") == "pet") {
        // Pet items become a cancellable request that uses the item's target_id, or an empty id
        // when the item has no target.
        model.petRequest = PetSelectionRequest(
            itemId = str(item, "id"),
            brokerageId = item.optJSONObject("target")?.let { str(it, "target_id") }.orEmpty(),
            brokerageName = model.localized(item, "name"),
            title = model.text("Choose a pet"),
            subtitle = model.text("Choose one of your own pets for this collectible."),
            allowCancel = true,
        )
    } else {
        // The theme picker is opened on the theme that holds the item.
        draw(model.themes.firstOrNull { theme -> objects(theme, "items").any { str(it, "id") == str(item, "id") } } ?: item)
    }
}
