/*
 * Draws one labelled preference row whose value chip opens a dropdown of (key, label) options. The
 * caller holds the open flag: the chip toggles it through onOpen, and both dismissing the menu and
 * picking an item send onOpen(false) before any onChange call. A disabled row fades the chip,
 * ignores taps and keeps the menu shut even while open is true.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One preference line: the label and a menu of (key, label) options. open and onOpen come from
 * the profile's shared menu state. Picking the current option again changes nothing. The language
 * list is long, so its menu is capped in height and scrolls.
 */
@Composable
internal fun ProfileSelect(
    id: String,
    label: String,
    current: String,
    options: List<Pair<String, String>>,
    open: Boolean,
    enabled: Boolean,
    isLanguage: Boolean,
    onOpen: (Boolean) -> Unit,
    onChange: (String) -> Unit,
) {
    // The test tag is built from id, so rows given the same id share a tag.
    Row(
        Modifier.fillMaxWidth().testTag("profile-select-$id"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label whatever width the chip leaves, so long labels wrap instead
        // of pushing the chip aside.
        Text(label, Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
        // The Box is the menu's anchor, so the dropdown opens at the chip's position.
        Box {
            // The chip is capped at 210dp wide. When disabled it is drawn at 55% opacity, and
            // clickable(enabled = false) ignores taps, so onOpen is never called from it.
            Row(
                Modifier
                    .widthIn(max = 210.dp)
                    .alpha(if (enabled) 1f else 0.55f)
                    .background(Color(0xFFF8FBFF), RoundedCornerShape(12.dp))
                    .border(1.dp, Colors.line, RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled) { onOpen(!open) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A value that matches no option shows as it is.
                Text(options.firstOrNull { it.first == current }?.second ?: current, color = Colors.ink, fontSize = 15.sp, lineHeight = 20.sp)
                // A null content description keeps the arrow out of accessibility, and the value
                // text beside it carries the meaning.
                Icon(Icons.Outlined.ExpandMore, null, Modifier.size(18.dp), tint = Colors.muted)
            }
            // expanded also needs enabled, so disabling the row hides an open menu while the
            // shared open flag stays true.
            DropdownMenu(
                expanded = open && enabled,
                onDismissRequest = { onOpen(false) },
                modifier = if (isLanguage) Modifier.heightIn(max = 360.dp) else Modifier,
                containerColor = Color.White,
            ) {
                // Items keep list order, and every item whose key equals current is bold with a
                // check, so duplicate keys are all marked.
                options.forEach { (key, text) ->
                    DropdownMenuItem(
                        text = { Text(text, fontWeight = if (key == current) FontWeight.SemiBold else FontWeight.Normal) },
                        onClick = {
                            onOpen(false)
                            if (key != current) onChange(key)
                        },
                        trailingIcon = if (key == current) { { Icon(Icons.Outlined.Check, null, tint = Colors.blue) } } else null,
                    )
                }
            }
        }
    }
}
