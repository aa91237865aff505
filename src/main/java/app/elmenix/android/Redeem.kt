/*
 * Shows a sheet where the user picks how many tickets to buy with earned reward time. It reads the
 * ticket price in seconds and the available seconds from the `m.rewards` JSON, converting both to
 * whole minutes. The typed count, a submitting flag and an error message live in remembered state,
 * so they survive recomposition. The button is enabled only when the count is positive and fits
 * the available minutes. It then launches `redeemReward` with the count, `close` and both state
 * holders.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.max

// Sheet for turning earned reward time into tickets: count field, time summary, error notice and redeem button.
@Composable
fun Redeem(m: AppModel, close: () -> Unit) {
    val count = remember { mutableStateOf("1") }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Falls back to 3600 seconds when `rewards` is null, has no settings object, or lacks the key,
    // since `optInt` returns the given default for a missing key.
    val seconds = (m.rewards?.optJSONObject("settings")?.optInt("seconds_per_ticket", 3_600)) ?: 3_600
    // Integer division truncates, so a price under 60 seconds would give 0 minutes. The floor of 1
    // keeps the multiply and divide below meaningful; 3600 seconds gives 60.
    val minutesPerTicket = max(1, seconds / 60)
    // Available time is truncated to whole minutes, so 5430 seconds shows as 90, and missing
    // rewards show 0.
    val available = ((m.rewards?.optInt("available_seconds")) ?: 0) / 60
    // An empty field parses to 0, which shows a dash below and keeps the button disabled.
    val value = count.value.toIntOrNull() ?: 0
    val focus = LocalFocusManager.current
    // Dismissing is ignored while a request is running, so the sheet cannot close under an
    // in-flight redeem.
    Sheet({ if (!submitting.value) close() }, 22.dp, Colors.bg) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(48.dp).background(Color(0xFFE3F3FF), RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                    Icon(painterResource(R.drawable.guide_ticket), null, modifier = Modifier.size(24.dp), tint = Colors.blue)
                }
                Text(m.tr("兑换扭蛋券", "Redeem tickets"), modifier = Modifier.weight(1f).padding(end = 26.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito, lineHeight = 27.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(m.tr("兑换券数", "Number of tickets"), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, lineHeight = 20.sp)
                BasicTextField(
                    value = count.value,
                    onValueChange = { next -> count.value = next.filter { it in '0'..'9' }.take(6) },
                    modifier = Modifier.fillMaxWidth().height(58.dp).background(Color(0xFFF4FAFF), RoundedCornerShape(16.dp)).border(1.dp, Color(0xFFD2E5F3), RoundedCornerShape(16.dp)).padding(horizontal = 16.dp),
                    enabled = !submitting.value,
                    textStyle = TextStyle(color = Colors.ink, fontSize = 22.sp, fontFamily = Sans, lineHeight = 28.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) { innerTextField() }
                    }
                )
            }
            Column(modifier = Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three tickets at 60 minutes each shows 180.
                Text(m.text("Required study time: {count} minutes", if (value > 0) (value * minutesPerTicket).toString() else "—"), fontSize = 14.sp, fontFamily = Sans, lineHeight = 20.sp)
                Text(m.text("Available reward time: {count} minutes", available), fontSize = 14.sp, fontFamily = Sans, lineHeight = 20.sp)
            }
            ErrorNotice(error.value)
            // The ticket cap is the available minutes divided by the per-ticket minutes, rounded
            // down. With 90 minutes at 60 per ticket, 1 is allowed and 2 disables the button.
            val canSubmit = !submitting.value && m.rewards != null && value > 0 && value <= available / max(1, minutesPerTicket)
            // The darker outer box, with 4dp bottom padding under the lighter row, forms a raised
            // ledge. The whole button drops to half opacity when disabled.
            Box(modifier = Modifier.padding(top = 30.dp).fillMaxWidth().height(48.dp).alpha(if (canSubmit) 1f else 0.5f).background(Color(0xFF0C1B30), RoundedCornerShape(15.dp)).padding(bottom = 4.dp)) {
                Row(
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(15.dp)).background(Color(0xFF172D4E)).clickable(enabled = canSubmit) {
                        // Clears focus first so the keyboard and cursor leave the field before the
                        // request starts.
                        focus.clearFocus()
                        // The scope is tied to this composable, so the launched redeem is
                        // cancelled if the sheet leaves composition.
                        scope.launch {
                            redeemReward(m, value, close, submitting, error)
                        }
                    },
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(m.tr("兑换扭蛋券", "Redeem tickets"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, lineHeight = 20.sp)
                    // Swaps the ticket icon for a spinner while `submitting` is true, so the
                    // button keeps its layout.
                    if (submitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(17.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(painterResource(R.drawable.guide_ticket), null, modifier = Modifier.size(17.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}
