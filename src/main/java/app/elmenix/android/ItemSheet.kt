/*
 * Renders a detail sheet for one item: its localized name, an "Owned" pill with the user's count,
 * its personality text, its display frame and a primary Draw action that runs the supplied draw
 * callback. The private helpers above it read or set the MutableState values behind a redeem flow.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Each accessor returns the state's current value, so reading it during composition subscribes
 * that scope to later changes.
 */
private fun redeemCodeState(state: MutableState<String>): String = state.value

private fun redeemDoneState(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setRedeemDone(value: Boolean) {
    this.value = value
}

private fun redeemMessageState(state: MutableState<String>): String = state.value

// Dismissing only closes the sheet while redeeming is not yet done.
private fun redeemOnDismiss(close: () -> Unit, done: MutableState<Boolean>) {
    if (!redeemDoneState(done)) close()
}

@Composable
fun ItemSheet(m: AppModel, item: JSONObject, close: () -> Unit, draw: () -> Unit) {
    Sheet(close, background = Color(0xFFFFFCF5)) {
        Text(m.localized(item, "name"), fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text(
            text = m.tr("已拥有 ×", "Owned ×") + (m.rewards?.optJSONObject("counts")?.optInt(str(item, "id")) ?: 0),
            color = Color(0xFF896428),
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Sans,
            modifier = Modifier.align(Alignment.CenterHorizontally).background(Color(0xFFF7ECCF), CircleShape).padding(horizontal = 14.dp, vertical = 6.dp),
        )
        Text(m.localized(item, "personality"), color = Colors.muted, fontSize = 14.sp, fontFamily = Sans, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            DisplayFrame(m, item)
        }
        // The draw callback is passed straight through. The sheet does not call close here, so the
        // caller decides whether drawing closes it.
        Action(m.tr("去扭蛋", "Draw"), draw, primary = true, icon = Icons.Outlined.ConfirmationNumber)
    }
}
