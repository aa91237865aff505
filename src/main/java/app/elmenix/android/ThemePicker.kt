/*
 * Shows a screen for choosing a collectible theme, previewing that theme's items and starting a
 * draw that costs tickets. The chosen theme id is held in local state seeded from `initial`. Each
 * card tap updates that state and also reports the option through `selected`. The scrolling
 * content is recorded into a graphics layer wrapped by a TabBackdrop, which the header material
 * and back button laid over it both receive. A fixed bottom panel shows the per-draw cost and the
 * ticket balance, and its button opens MachineSheet; both sheet callbacks hide the sheet, and the
 * second also calls viewCollection.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ThemePicker(m: AppModel, initial: JSONObject?, close: () -> Unit, selected: (JSONObject) -> Unit, viewCollection: () -> Unit) {
    // The remember has no key, so `initial` is read only on first composition and later changes to
    // it are ignored; a null `initial` starts with no id selected.
    var selectedId by remember { mutableStateOf(initial?.str("id")) }
    var showMachine by remember { mutableStateOf(false) }
    val themes = m.themes
    // When selectedId matches no theme, for example while it is still null, the first theme is
    // used. So with ids a, b, c and no selection, card a is highlighted and its items are
    // previewed.
    val theme = themes.firstOrNull { it.str("id") == selectedId } ?: themes.firstOrNull()
    val settings = m.rewards?.optJSONObject("settings")
    val costs = settings?.optJSONObject("ticket_costs")
    // Reads the per-draw price from rewards.settings.ticket_costs using the active theme's id. If
    // rewards, settings or the cost map is missing, or the map has no usable entry for that id,
    // the price falls back to 1.
    val cost = costs?.optInt(theme?.str("id"), 1) ?: 1
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so the backdrop object is kept across recompositions and rebuilt only if
    // a different layer instance is returned.
    val backdrop = remember(layer) { TabBackdrop(layer) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The 66 dp top padding sits inside the scroll, so content starts below the overlaid
            // header but can scroll underneath it. The root position is stored on the backdrop as
            // its origin.
            Column(
                Modifier.fillMaxSize()
                    .onGloballyPositioned { backdrop.origin = it.positionInRoot() }
                    // Records the content into the layer the backdrop reads from, then draws it
                    .drawWithContent {
                        // Recording alone does not put the content on screen, so the recorded
                        // layer is drawn right after; the same layer is what the overlays receive
                        // through the backdrop.
                        layer.record { this@drawWithContent.drawContent() }
                        drawLayer(layer)
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 66.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(m.tr("选择主题展柜", "Choose a collection"), fontSize = 24.sp, lineHeight = 29.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)
                    Text(m.tr("选择想收集的主题，再查看可抽取的藏品。", "Choose the theme you want to collect."), fontSize = 14.sp, lineHeight = 18.sp, color = Colors.muted, fontFamily = Sans)
                }
                // The placeholder stays until both the theme list and the rewards object are
                // available.
                if (themes.isEmpty() || m.rewards == null) {
                    Skeleton()
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Themes are laid out three per row, and each card takes an equal weighted
                        // share of its row.
                        themes.chunked(3).forEach { rowThemes ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                rowThemes.forEach { option ->
                                    val active = theme?.str("id") == option.str("id")
                                    Box(
                                        Modifier.weight(1f).background(if (active) Color(0xFFEEF8FF) else Color.White, RoundedCornerShape(18.dp)).border(if (active) 1.5.dp else 1.dp, if (active) Colors.blue else Colors.line, RoundedCornerShape(18.dp)).clickable {
                                            // Both the local highlight and the caller are updated
                                            // on every tap, including a tap on the card that is
                                            // already active.
                                            selectedId = option.str("id")
                                            selected(option)
                                        }
                                    ) {
                                        Column(Modifier.padding(horizontal = 8.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                            // The card art is the image of the theme's first item.
                                            // With no items, null is passed to Artwork.
                                            Artwork(option.objects("items").firstOrNull()?.str("image"), Modifier.height(78.dp).fillMaxWidth())
                                            Box(Modifier.fillMaxWidth().heightIn(min = 36.dp), contentAlignment = Alignment.Center) {
                                                Text(m.localized(option, "title"), fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, textAlign = TextAlign.Center)
                                            }
                                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                                GachaTicket(13)
                                                // Uses the same lookup and default of 1 as the
                                                // footer cost, but keyed by this card's id rather
                                                // than the active theme's id.
                                                val itemCost = m.rewards?.optJSONObject("settings")?.optJSONObject("ticket_costs")?.optInt(option.str("id"), 1) ?: 1
                                                Text("× $itemCost", fontSize = 13.sp, lineHeight = 17.sp, color = Color(0xFF93620F), fontFamily = Sans)
                                            }
                                        }
                                        if (active) {
                                            Icon(Icons.Outlined.Check, null, tint = Colors.blue, modifier = Modifier.align(Alignment.TopEnd).padding(9.dp).size(13.dp))
                                        }
                                    }
                                }
                                // Pads a short last row with weighted spacers so its cards keep
                                // one-third width. For example, 7 themes give rows of 3, 3 and 1,
                                // and the last row gets 2 spacers.
                                repeat(3 - rowThemes.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    Column(
                        Modifier.fillMaxWidth().background(Color(0xFFF1F7FB), RoundedCornerShape(18.dp)).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(m.tr("有机会抽到的藏品", "A collectible you could draw"), fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Sans)
                        // Previews every item of the active theme in the same three-column layout.
                        // Nothing is listed when theme is null.
                        theme?.objects("items")?.chunked(3)?.forEach { rowItems ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                rowItems.forEach { item ->
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                        Artwork(item.str("image"), Modifier.height(70.dp).fillMaxWidth())
                                        Text(m.localized(item, "name"), fontSize = 12.sp, lineHeight = 16.sp, color = Colors.muted, fontFamily = Sans, textAlign = TextAlign.Center)
                                    }
                                }
                                // Same padding rule as the theme grid: a row holding 2 items gets
                                // one spacer.
                                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                Footer(m)
            }
            // Declared after the scroll column inside the Box, so the header and the back button
            // draw on top of the scrolling content.
            LessonHeaderMaterial(backdrop, Modifier.align(Alignment.TopCenter))
            GlassBackButton(backdrop, m.text("Back"), Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 4.dp), close)
        }
        Column(
            Modifier.fillMaxWidth().background(Colors.bg).padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GachaTicket(17)
                // The cost shown here is the active theme's price, substituted into the {count}
                // placeholder.
                Text(m.text("Tickets per draw: {count}", cost), fontSize = 14.sp, lineHeight = 18.sp, color = Color(0xFF93620F), fontFamily = Sans)
            }
            GachaAction(
                m.tr("去扭蛋", "Go draw"),
                { showMachine = true },
                theme != null && m.rewards != null && ((m.rewards?.optInt("tickets") ?: 0) >= cost),
                1,
                true
            )
            // The Chinese text adds a counter suffix after the number, while the English suffix is
            // empty.
            Text(m.tr("可用扭蛋券：", "Available tickets: ") + "${m.rewards?.optInt("tickets") ?: 0}" + m.tr(" 张", ""), fontSize = 13.sp, lineHeight = 17.sp, color = Colors.muted, fontFamily = Sans)
        }
    }
    // Rendered outside the layout Column and only while a theme exists, so the sheet always
    // receives a non-null theme.
    if (showMachine && theme != null) {
        MachineSheet(m, theme, { showMachine = false }, { showMachine = false; viewCollection() })
    }
}
