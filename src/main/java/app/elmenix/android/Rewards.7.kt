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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun themeStateValue(state: MutableState<String>): String = state.value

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
    val pendingState = remember { mutableStateOf<String?>(null) }
    val drawing = (((drawPhase(drawPhaseState)) == ("mixing"))) || (((drawPhase(drawPhaseState)) == ("falling")))
    // The ticket cost is looked up by theme id. It falls back to 1 when the settings, the cost
    // table or the key is missing.
    val ticketCost = m.rewards?.optJSONObject("settings")?.optJSONObject("ticket_costs")?.let {
        it.optInt(theme.str("id"), 1)
    } ?: 1
    // Missing ticket counts are treated as 0, so drawing is blocked until rewards load.
    val canDraw = !(drawing) && (theme.objects("items").isNotEmpty()) && (((m.rewards?.optInt("tickets") ?: 0)) >= (ticketCost))
    val scope = rememberCoroutineScope()
    val gachaSound = rememberSound()
    // canDraw is a key so the lambda is rebuilt whenever eligibility changes.
    val draw = remember(canDraw, theme, scope, m, gachaSound) {
        { startDraw(canDraw, theme, scope, drawPhaseState, pendingState, m, gachaSound, responseState, resultState) }
    }
    GachaSheet(close, drawing, Color(0xFFF5FAFF)) {
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 36.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item("machine") {
                    val hasItems = theme.objects("items").isNotEmpty()
                    GachaVendingMachine(mapOf(
                        "eyebrow" to (theme.str("ja_name")),
                        "title" to ("VIRTUAL GACHA"),
                        "description" to (theme.str("dashboard_text")).orEmpty(),
                        "illustration" to ("books"),
                        "theme_id" to (theme.str("id")).orEmpty(),
                        "disabled" to ((drawing) || !(hasItems)),
                        "loading" to (((drawPhase(drawPhaseState)) == ("mixing"))),
                        "busy" to ((((drawPhase(drawPhaseState)) == ("mixing"))) && (m.currentTerminal != null)),
                        "label" to (if ((!(hasItems)))  "近日追加予定 / Coming Soon" else (theme.str("ja_name"))),
                        "can_draw" to (canDraw),
                    ), onDraw = draw, modifier = Modifier.fillMaxWidth().aspectRatio(0.96f))
                }
            }
            // The overlay covers every phase except "ready". A pending phase, when set, overrides
            // the label; startDraw clears it at the start of each draw.
            if ((drawPhase(drawPhaseState)) != ("ready")) {
                GachaCaptureOverlay(mapOf(
                    "phase" to (pendingPhase(pendingState) ?: drawPhase(drawPhaseState)),
                ), modifier = Modifier.fillMaxSize())
            }
        }
    }
    val result = resultOf(resultState)
    if (result != null) {
        val isNew = lastResultOf(responseState)?.optBoolean("is_new") == true
        val onDismiss = remember { { setResult(resultState, null) } }
        val onViewCollection = remember(viewCollection) { { onResultDismiss(resultState, viewCollection) } }
        GachaResult(m, result, isNew, onDismiss, onViewCollection)
    }
}

internal fun drawPhase(state: MutableState<String>): String = state.value

private fun resultOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun lastResultOf(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun pendingPhase(state: MutableState<String?>): String? = state.value

private fun startDraw(canDraw: Boolean, theme: JSONObject, scope: CoroutineScope, phase: MutableState<String>, pending: MutableState<String?>, model: AppModel, gachaSound: LocalSound, response: MutableState<JSONObject?>, result: MutableState<JSONObject?>) {
    // canDraw is the value captured when the lambda was remembered, but the phase is read live, so
    // a second tap before recomposition is still rejected.
    if ((!(canDraw)) || (((drawPhase(phase)) == ("mixing"))) || (((drawPhase(phase)) == ("falling")))) {
        return
    }
    setDrawPhase(phase, "mixing")
    setPendingPhase(pending, null)
    AppAnalytics.event("gacha_start", mapOf("theme_id" to theme.str("id")))
    scope.launch {
        // The loop runs as a separate job on the composable's scope rather than inside this
        // coroutine, so it must be cancelled explicitly once the draw returns.
        val wait = scope.launch {
            gachaSound.playLoop("gacha", volume = 0.95f)
        }
        // The machine stays in "mixing" for 1.7 s before the request is sent; the network call
        // happens during "falling".
        delay(1_700)
        setDrawPhase(phase, "falling")
        // Clearing the response first keeps a previous draw's is_new from showing beside a new
        // result.
        setResult(response, null)
        val drawn = model.drawRewardThemeGacha(theme.str("id"), mapOf(
            "client_request_id" to ("android-gacha-${java.util.UUID.randomUUID()}"),
        ))
        setResult(response, drawn)
        wait.cancel()
        gachaSound.stop()
        // A null response means the draw failed. The phase still returns to "ready" so the overlay
        // closes, but no result is shown.
        if ((drawn) != null) {
            setResult(result, drawn)
            setDrawPhase(phase, "ready")
            gachaSound.play("gacha_pull")
            AppAnalytics.event("gacha_revealed", mapOf(
                "theme_id" to (theme.str("id")).orEmpty(),
                "theme_name" to (theme.str("ja_name")),
                "item_id" to (((drawn.pokemon)?.str("id")).orEmpty()),
                "item_name" to (drawn.pokemonName()),
                "rarity" to (((drawn.pokemon)?.str("rarity")).orEmpty()),
                "is_shiny" to (drawn.isShiny()),
                "is_new" to (drawn.bool("is_new")),
            ))
        } else {
            setDrawPhase(phase, "ready")
            AppAnalytics.event("gacha_draw_failed", mapOf("theme_id" to theme.str("id")))
        }
    }
}

private fun onResultDismiss(lastResult: MutableState<JSONObject?>, viewCollection: () -> Unit) {
    setResult(lastResult, null); viewCollection()
}
