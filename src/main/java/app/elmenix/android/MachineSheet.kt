/*
 * Renders the gacha machine sheet for one theme and runs a draw from it. The composable keeps four
 * remembered states: the draw phase (starting at "ready"), the drawn item, the server response and
 * an error message. It reads the theme's ticket cost and the user's ticket count from the model's
 * rewards to decide whether a draw is allowed. The draw lambda hands those states to startDraw,
 * which launches the draw in the composition's coroutine scope. Once an item lands in the result
 * state, a GachaResult overlay shows it until it is dismissed.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun themeStateValue(state: MutableState<String>): String = state.value
private fun setThemeIdState(state: MutableState<String>, value: String) { state.value = value }

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onThemeClick(theme: JSONObject, onSelect: (JSONObject) -> Unit, state: MutableState<String>) {
    setThemeIdState(state, theme.str("id")); onSelect(theme)
}

private fun onCloseClick(close: () -> Unit, state: MutableState<Boolean>) {
    setFlag(state, false); close()
}

@Composable
fun MachineSheet(m: AppModel, theme: JSONObject, close: () -> Unit, viewCollection: () -> Unit) {
    val drawPhaseState = remember { mutableStateOf("ready") }
    val resultState = remember { mutableStateOf<JSONObject?>(null) }
    val responseState = remember { mutableStateOf<JSONObject?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Only "mixing" and "falling" count as drawing, so "ready" and any other phase allow another
    // draw if tickets suffice.
    val drawing = drawPhase(drawPhaseState) == "mixing" || drawPhase(drawPhaseState) == "falling"
    // A missing rewards, settings or ticket_costs object, or a theme id absent from ticket_costs,
    // gives a cost of 1; with ticket_costs {"a":3} and theme id "b" the cost is 1.
    val ticketCost = m.rewards?.optJSONObject("settings")?.optJSONObject("ticket_costs")?.let {
        it.optInt(theme.str("id"), 1)
    } ?: 1
    // Null rewards counts as 0 tickets; with 2 tickets and a cost of 3 the draw is refused, and a
    // theme with no items can never be drawn.
    val canDraw = !drawing && theme.objects("items").isNotEmpty() && (m.rewards?.optInt("tickets") ?: 0) >= ticketCost
    val scope = rememberCoroutineScope()
    val gachaSound = rememberSound()
    // The lambda is rebuilt when canDraw changes, so it never acts on a stale permission.
    val draw = remember(canDraw, theme, scope, m, gachaSound) {
        { startDraw(canDraw, theme, scope, drawPhaseState, errorState, m, gachaSound, responseState, resultState) }
    }
    GachaSheet(close, drawing, Colors.bg) {
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 36.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item("machine") {
                    // The machine itself shows the phases: it shakes while "mixing" and drops the
                    // capsule while "falling".
                    MachineSheetContent(m, drawing, draw, canDraw, theme, drawPhaseState, errorState)
                }
            }
        }
    }
    val result = resultOf(resultState)
    if (result != null) {
        // Without a response, or without a true is_new in it, the item is shown as not new.
        val isNew = responseOf(responseState)?.optBoolean("is_new") == true
        // Passes null to setMachineItem for the result state, which hides the overlay on the next
        // recomposition.
        val onDismiss = remember { { setMachineItem(resultState, null) } }
        val onViewCollection = remember(viewCollection) { { onResultDismiss(resultState, viewCollection) } }
        GachaResult(m, result, isNew, onDismiss, onViewCollection)
    }
}

internal fun drawPhase(state: MutableState<String>): String = state.value
internal fun setDrawPhase(state: MutableState<String>, value: String) { state.value = value }

private fun resultOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun responseOf(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun pendingPhase(state: MutableState<String?>): String? = state.value

private fun startDraw(canDraw: Boolean, theme: JSONObject, scope: CoroutineScope, phase: MutableState<String>, error: MutableState<String?>, model: AppModel, gachaSound: LocalSound, response: MutableState<JSONObject?>, result: MutableState<JSONObject?>) {
    // The phase is read live here because a second tap can arrive before recomposition rebuilds
    // the lambda with the new canDraw.
    if (!canDraw || drawPhase(phase) == "mixing" || drawPhase(phase) == "falling") {
        return
    }
    // The phase is set synchronously, before the coroutine starts, so a second call in the same
    // frame already hits the guard above.
    setDrawPhase(phase, "mixing")
    // Clearing the error here keeps a failed attempt's message from showing during a new draw.
    error.value = null
    AppAnalytics.event("gacha_start", mapOf("theme_id" to theme.str("id")))
    // drawMachine keeps the machine mixing for at least 5.5 s while model.reward draws, then sets
    // "falling", the receipt, the drawn item and "result"; a failure leaves its message in error
    // and returns to "ready".
    scope.launch { drawMachine(model, gachaSound, theme, phase, response, result, error) }
}

/**
 * The result is cleared before navigating, so the overlay does not remain on the collection
 * screen.
 */
private fun onResultDismiss(lastResult: MutableState<JSONObject?>, viewCollection: () -> Unit) {
    setMachineItem(lastResult, null); viewCollection()
}
