/*
 * Draws a stateless filter control: a rounded trigger row showing a title, a thin divider, the
 * current label and a chevron, with a dropdown list of options anchored beneath it. The caller
 * owns all state. This code only reads `expanded` and `selected`, and it reports changes through
 * `setOpen` and `choose`. Tapping the trigger flips the open flag. Dismissing the menu closes it,
 * and picking an option reports that option's id and then closes the menu.
 */
package app.elmenix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The trigger shows `label` as given and never looks it up from `options`, so the caller must keep
 * `label` in step with the text of the `selected` id.
 */
@Composable
internal fun CatalogFilter(
    title: String,
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    modifier: Modifier,
    expanded: Boolean,
    setOpen: (Boolean) -> Unit,
    choose: (String) -> Unit
) {
    // The Box wraps both the trigger and the menu so the DropdownMenu anchors to this box, and the
    // caller's `modifier` sizes the whole control.
    Box(modifier) {
        // The border colour follows `expanded`, and `clickable` comes after `clip`, so the ripple
        // stays inside the rounded shape. Padding comes after `clickable`, so the padded area is
        // tappable too.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, if (expanded) Color(0xFF87CFFF) else Color(0xFFDCEBF6), RoundedCornerShape(12.dp))
                .clickable { setOpen(!expanded) }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(title, color = Color(0xFF7E90A6), fontSize = 12.sp)
            Box(Modifier.width(1.dp).height(16.dp).background(Color(0xFFE7EEF5)))
            // `weight(1f)` gives the label all leftover width and pushes the chevron to the row's
            // end, while `maxLines = 1` keeps long labels from growing the row.
            Text(
                label,
                Modifier.weight(1f),
                color = Color(0xFF253D5A),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The chevron turns 180 degrees while open. Its null content description marks it as
            // decorative.
            Icon(
                Icons.Outlined.ExpandMore,
                null,
                Modifier.size(14.dp).rotate(if (expanded) 180f else 0f),
                tint = Color(0xFF6B92AE)
            )
        }
        // The menu keeps a fixed 192dp width whatever the trigger's width, and it is offset 10dp
        // down from its anchor. Dismissal only closes it and never changes the selection.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { setOpen(false) },
            modifier = Modifier.width(192.dp),
            offset = DpOffset(0.dp, 10.dp),
            shape = RoundedCornerShape(17.dp),
            containerColor = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, Color(0xFFE1EDF7))
        ) {
            Column(Modifier.padding(horizontal = 7.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    title,
                    Modifier.padding(horizontal = 11.dp)
                        .padding(top = 8.dp, bottom = 10.dp),
                    color = Color(0xFF94A9BC),
                    fontSize = 12.sp
                )
                // If `options` is empty, only the title appears. If `selected` matches no id, no
                // row is highlighted, and duplicate ids that equal `selected` would all be
                // highlighted.
                options.forEach { (id, text) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 41.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (id == selected) Color(0xFFE8F5FF) else Color.Transparent)
                            .clickable {
                                // `choose` runs before the close, and it also runs when the
                                // already-selected row is tapped again.
                                choose(id)
                                setOpen(false)
                            }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text,
                            Modifier.weight(1f),
                            color = if (id == selected) Colors.blue else Colors.muted,
                            fontSize = 13.sp,
                            fontWeight = if (id == selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // Only the selected row gets the check mark, and other rows reserve no
                        // space for it.
                        if (id == selected) Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), tint = Colors.blue)
                    }
                }
            }
        }
    }
}
