/*
 * Draws the header card that opens the rewards home list, from inside a lazy list item.
 * RewardsHomeItem keeps the model only to pick the Chinese or English strings through tr.
 * CollectionHeading wraps a fresh instance so callers can emit the card from any LazyItemScope.
 * The card has a filled background with rounded top corners and a drawn outline that leaves the
 * bottom edge open.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** LazyColumn item with the header card of the rewards home screen. */
internal class RewardsHomeItem(private val model: AppModel) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called within a lazy list item
     * block, as CollectionHeading does.
     */
    @Composable
    fun LazyItemScope.Content() {
        // A 24 dp gap above the card, outside its background.
        Spacer(Modifier.height(24.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFFBF3), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .drawBehind {
                    val radius = 22.dp.toPx()
                    // Half the 1 dp line width, so the path runs along the line's centre and the
                    // whole line stays inside the card's bounds rather than being cut off at the
                    // edges.
                    val stroke = 0.5.dp.toPx()
                    // Outline along the left, top and right edges with rounded top corners
                    val border = Path().apply {
                        // Starts at the bottom left and ends at the bottom right without closing
                        // the path, so no bottom edge is drawn.
                        moveTo(stroke, size.height)
                        lineTo(stroke, radius)
                        // Each curve uses the corner point as its control point, bending the
                        // outline to meet the background's 22 dp rounded corners.
                        quadraticTo(stroke, stroke, radius, stroke)
                        lineTo(size.width - radius, stroke)
                        quadraticTo(size.width - stroke, stroke, size.width - stroke, radius)
                        lineTo(size.width - stroke, size.height)
                    }
                    drawPath(border, Color(0xFFDBEAF0), style = Stroke(width = 1.dp.toPx()))
                }
                .padding(horizontal = 14.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(15.dp), tint = Color(0xFF618487))
                Text(model.tr("学习中的小宝藏", "Little learning treasures"), color = Color(0xFF618487), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text(model.tr("为每一次发现，留一处小天地。", "A little space for every discovery."), color = Color(0xFF708494), fontSize = 14.sp)
        }
    }
}

/** Heading card over the home cabinets; the cabinet rows below continue its outline. */
@Composable
internal fun LazyItemScope.CollectionHeading(model: AppModel) = with(RewardsHomeItem(model)) { Content() }
