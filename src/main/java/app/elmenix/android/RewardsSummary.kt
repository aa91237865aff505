package app.elmenix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Top of the home list: tickets and reward time from /me/rewards, the featured collectible, and
 * the ways to the rules and redeem panels, the theme picker, study and (when given) the collection
 * page. panel gets the panel name; its second argument is unused here and always null.
 */
@Composable
fun RewardsSummary(
    m: AppModel,
    rewards: JSONObject?,
    scope: CoroutineScope,
    assistant: JSONObject?,
    minutesPerTicket: Int,
    availableMinutes: Int,
    panel: (String, JSONObject?) -> Unit,
    open: (JSONObject) -> Unit,
    draw: (JSONObject?) -> Unit,
    study: () -> Unit,
    collections: (() -> Unit)? = null,
) {
    // Before /me/rewards has loaded: a failed load shows its message with a retry, otherwise a
    // placeholder.
    if (rewards == null) {
        val error = m.accountError
        if (error != null) ErrorNotice(error, { scope.launch { m.reload() } }) else Skeleton()
        return
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GachaTicket(22)
                    Text("${rewards.optInt("tickets")} ${m.text("tickets")}", fontSize = 25.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)
                }
                Text(m.text("Available reward time: {count} minutes", availableMinutes), color = Colors.muted, fontSize = 14.sp, fontFamily = Sans, lineHeight = 18.sp)
                Text(m.format("{0} study minutes redeem 1 ticket", minutesPerTicket), color = Colors.muted, fontSize = 13.sp, fontFamily = Sans, lineHeight = 18.sp)
            }
            // Featured: a silhouette under a spotlight with a glint until it is owned.
            if (assistant != null) {
                Collectible(m, assistant, Modifier.size(140.dp, 200.dp).clickable { open(assistant) }, featured = true)
            }
        }
        GachaAction(m.tr("兑换扭蛋券", "Redeem tickets"), { panel("redeem", null) }, style = 1, compact = true)
        // The theme picker starts on the first theme; it checks the ticket cost itself.
        GachaAction(m.tr("去扭蛋", "Go draw"), { draw(null) }, m.themes.isNotEmpty(), 2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            SummaryLink(m.tr("如何获得藏品", "How to get collectibles")) { panel("rules", null) }
            SummaryLink(m.tr("学习课程", "Study courses"), study)
            if (collections != null) SummaryLink(m.text("My collection"), collections)
        }
    }
}

@Composable
private fun SummaryLink(label: String, click: () -> Unit) =
    Text(label, Modifier.clickable(onClick = click).padding(vertical = 6.dp), color = Colors.blue, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Sans)
