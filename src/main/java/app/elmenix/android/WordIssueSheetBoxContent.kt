/*
 * Renders a dropdown field for picking the kind of a word issue report: a rounded row shows the
 * label of the draft's current kind, and clicking it opens a menu listing every entry of kinds.
 * The caller owns the choosing and sending states. Choosing controls both whether the menu is open
 * and how far the chevron is turned, while sending blocks opening the menu. Picking a menu row
 * writes that kind into the draft through editKind and closes the menu. The next recomposition
 * then reads draft.kind again to update the field label and the highlighted row.
 */
package app.elmenix.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.WordIssueSheetBoxContent(
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    choosing: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    kinds: List<Pair<String, String>>,
    draft: WordIssueDraft,
) {
    // Captured from the enclosing BoxWithConstraints so the dropdown, which is laid out in a popup
    // outside this box, can be given the same width as the field.
    val boxWidth: Dp = maxWidth
    // Animates between 0 and 180 degrees over 200 ms each time choosing flips, so the chevron
    // turns upside down while the menu is open.
    val chevronRotation by animateFloatAsState(
        if (choosing.value) 180.0f else 0.0f,
        tween(200),
        label = "feedback menu"
    )
    // The click hides the soft keyboard and clears focus before toggling, so a focused text field
    // elsewhere does not keep the keyboard up over the menu; while sending is true the click is
    // disabled and the menu cannot be opened from here.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .background(Color(0xFFFAFDFF), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFFDCEBF6), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                enabled = !sending.value,
                onClick = {
                    keyboard?.hide()
                    focus.clearFocus()
                    choosing.value = !choosing.value
                }
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Precondition: draft.kind must equal the first element of some pair in kinds, otherwise
        // first throws NoSuchElementException, which also happens when kinds is empty.
        Text(
            text = kinds.first { it.first == draft.kind }.second,
            modifier = Modifier.weight(1.0f),
            color = Color(0xFF527B9B),
            fontSize = 15.sp
        )
        Icon(
            Icons.Outlined.ExpandMore,
            null,
            Modifier
                .size(16.dp)
                .rotate(chevronRotation),
            tint = Color(0xFF527B9B)
        )
    }
    // Both Material elevations are set to zero and the shadow is drawn by the modifier instead, as
    // a 16dp tinted shadow; the offset places the menu 8dp below the field.
    DropdownMenu(
        expanded = choosing.value,
        onDismissRequest = { choosing.value = false },
        modifier = Modifier
            .width(boxWidth)
            .heightIn(max = 217.dp)
            .shadow(
                16.dp,
                RoundedCornerShape(12.dp),
                false,
                Color(0x24527B9B),
                Color(0x24527B9B)
            ),
        offset = DpOffset(0.dp, 8.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, Color(0xFFDCEBF6))
    ) {
        // Each pair is a kind key and its display label; the key is compared with draft.kind to
        // give the selected row its tinted background, stronger text and check mark.
        for ((kind, label) in kinds) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .height(41.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (kind == draft.kind) Color(0xFFE8F6FF) else Color.Transparent)
                    .clickable {
                        // The kind is written before the menu closes, and both happen in the same
                        // click, so one recomposition shows the new label in the field with the
                        // menu gone.
                        draft.editKind(kind)
                        choosing.value = false
                    }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    modifier = Modifier.weight(1.0f),
                    color = if (kind == draft.kind) Color(0xFF098FDF) else Color(0xFF5E7892),
                    fontSize = 14.sp,
                    fontWeight = if (kind == draft.kind) FontWeight.SemiBold else FontWeight.Normal
                )
                // Only the selected row gets the check icon; the other rows reserve no space for
                // it, and their weighted label fills the row.
                if (kind == draft.kind) {
                    Icon(
                        Icons.Outlined.Check,
                        null,
                        Modifier.size(14.dp),
                        tint = Colors.blue
                    )
                }
            }
        }
    }
}
