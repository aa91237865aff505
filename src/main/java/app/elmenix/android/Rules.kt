/*
 * Renders a sheet, dismissed through the given close callback, that explains how collectibles are
 * earned. It shows a header with an icon and title, then three numbered steps built from parallel
 * lists of icons, titles and bodies, then a shaded box of notes. Every sentence goes through the
 * model's tr, text or format calls. The ticket rate in the last note is read from the model's
 * reward data each time the sheet composes.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun Rules(m: AppModel, close: () -> Unit) = Sheet(close, 22, Colors.bg) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 6.dp, end = 26.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            Modifier
                .size(48.dp)
                .background(Color(0xFFE3F3FF), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(R.drawable.guide_sparkles), null, Modifier.size(26.dp), tint = Colors.blue)
        }
        Text(m.tr("如何获得藏品", "How to get collectibles"), fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)
    }
    Column(
        Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The three lists are read with the same index i in the loop below, so they must keep the
        // same length and order; if icons or bodies were shorter than titles, indexing would throw
        // IndexOutOfBoundsException.
        val icons = listOf(R.drawable.guide_book, R.drawable.guide_ticket, R.drawable.guide_sparkles)
        val titles = listOf(m.tr("学习课程", "Study courses"), m.tr("兑换扭蛋券", "Redeem tickets"), m.tr("抽取藏品", "Draw collectibles"))
        val bodies = listOf(
            m.tr("学习后累计可兑换时长。", "Earn redeemable time by studying."),
            m.tr("用可兑换时长兑换扭蛋券。", "Exchange redeemable time for tickets."),
            m.tr("使用扭蛋券抽取藏品。点亮展柜。", "Use tickets to draw collectibles and fill your cabinet."),
        )
        // The size of titles sets how many steps appear, and each badge shows i + 1, so the steps
        // are numbered 1, 2, 3.
        titles.forEachIndexed { i, t ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // This 40 by 42 box stacks the icon tile and the number badge. matchParentSize
                // lets the tile fill the box without changing the box's size, and the badge's 3 dp
                // offset pushes it past the tile's bottom-right corner.
                Box(Modifier.size(40.dp, 42.dp)) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(Colors.sky, RoundedCornerShape(13.dp))
                            .border(1.dp, Color(0xFFD5EDFC), RoundedCornerShape(13.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(painterResource(icons[i]), null, Modifier.size(17.dp), tint = Colors.blue)
                    }
                    // Step number badge in the bottom-right corner
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .offset(3.dp, 3.dp)
                            .size(16.dp)
                            .background(Colors.ink, CircleShape)
                            .border(2.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("${i + 1}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, lineHeight = 12.sp)
                    }
                }
                // weight(1f) gives the text column whatever row width is left after the tile and
                // the 10 dp gap, so long bodies wrap inside the sheet.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
                    Text(t, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, lineHeight = 18.sp)
                    Text(bodies[i], color = Colors.muted, fontSize = 13.sp, fontFamily = Sans, lineHeight = 18.sp)
                }
            }
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFF0F6FA), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Defaults to one ticket per hour when no reward settings are loaded
        val secondsPerTicket = (m.rewards?.optJSONObject("settings")?.optInt("seconds_per_ticket", 3600) ?: 3600)
        // Two notes carry both languages inline through tr, the equal-chance note passes one
        // English string to text, and the rate note fills a {0} placeholder through format.
        listOf(
            m.tr("学习时长与奖励独立计算。", "Learning access is separate from rewards."),
            m.tr("已学习但尚未兑换的时长，兑换后扣减。", "Study time not yet redeemed. Deducted after redemption."),
            m.text("Each collectible has an equal chance. Duplicates are possible."),
            m.format("{0} study minutes redeem 1 ticket", maxOf(1, secondsPerTicket / 60)),
        ).forEach { t ->
            Text(t, color = Colors.muted, fontSize = 13.sp, fontFamily = Sans, lineHeight = 18.sp)
        }
    }
}
