/*
 * Builds the gacha machine sheet as one centred column: a two-language heading and subtitle, the
 * machine, an error line and an action button. The caller owns the phase and error state and
 * passes it in; this code only reads it. The same draw callback and enabled flag go to both the
 * machine and the button, so either one can start a draw.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun MachineSheetContent(
    model: AppModel,
    busy: Boolean,
    draw: () -> Unit,
    enabled: Boolean,
    theme: JSONObject,
    phase: MutableState<String>,
    error: MutableState<String?>,
) =
        Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(34.dp))
            Text(
                    model.tr("今天，遇见哪位小伙伴？", "Who will you meet today?"),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Nunito,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp,
            )
            Text(
                    model.tr("转一转，把可爱带回家。", "Turn the knob and bring a little joy home."),
                    color = Colors.muted,
                    fontSize = 14.sp,
                    fontFamily = Sans,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
            )
            // The machine gets the current phase.value. Reading it here makes the sheet recompose
            // on each phase change, for example to "falling" or "result".
            Box(
                    Modifier.padding(vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
            ) { NativeGachaMachine(model, theme, phase.value, enabled, draw) }
            // Reads the caller's error state, so a message set during a draw shows between the
            // machine and the button.
            ErrorNotice(error.value)
            // Busy is checked before phase. A draw in progress after an earlier result (busy=true,
            // phase="result") still shows "on the way", not "Draw again". The button animation is
            // also off while busy.
            GachaAction(
                    model.tr(
                            if (busy) "小伙伴正在赶来…"
                            else if (phase.value == "result") "再扭一颗" else "扭一颗，交个朋友",
                            if (busy) "Your little friend is on the way…"
                            else if (phase.value == "result") "Draw again"
                            else "Turn and meet a friend",
                    ),
                    draw,
                    enabled,
                    2,
                    animated = !busy,
            )
        }
