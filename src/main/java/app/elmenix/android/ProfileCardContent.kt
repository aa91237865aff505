/*
 * Draws the profile card's contents inside a caller's Column: a heading, the avatar and nickname
 * read from m.user, a link to change the avatar, a one-line nickname editor and a save button. The
 * caller owns all of the state passed in as MutableState: name is the draft nickname,
 * choosingAvatar is the avatar-picker flag, and busy and message are handed on to profileSaveName.
 * Editing changes only name, and nothing is stored until Save launches profileSaveName in the
 * given scope.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileCardContent(m: AppModel, scope: CoroutineScope, name: MutableState<String>, choosingAvatar: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String?>) {
    ProfileHeading(m.text("Profile"), R.drawable.profile_person)
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Artwork(m.user?.str("avatar_url"), Modifier.size(62.dp).background(Colors.bg, CircleShape).clip(CircleShape))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // If m.user is null, the nickname text falls back to an empty string.
            Text(m.user?.str("nickname") ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito, lineHeight = 26.sp)
            SelectionContainer { NicknameSelectionContent(m) }
        }
    }
    // Tapping only sets choosingAvatar to true, and nothing in this code sets it back to false.
    Text(
        m.text("Change avatar"),
        Modifier.clickable { choosingAvatar.value = true }.padding(vertical = 6.dp),
        color = Color(0xFF227EAE),
        fontSize = 15.sp,
        lineHeight = 20.sp,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(m.text("Nickname"), Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
        // The label and the field share the row's width at 1 to 2.5, but the field is capped at
        // 210dp, so on wide screens the label takes the extra space.
        BasicTextField(name.value, { name.value = it }, Modifier.widthIn(max = 210.dp).weight(2.5f).background(Color(0xFFF8FBFF), RoundedCornerShape(12.dp)).border(1.dp, Colors.line, RoundedCornerShape(12.dp)).padding(12.dp), textStyle = TextStyle(color = Colors.ink, fontSize = 16.sp, fontFamily = Sans, lineHeight = 21.sp), singleLine = true, cursorBrush = SolidColor(Colors.blue))
    }
    ProfileDivider()
    // Save is enabled only when idle, with a non-blank draft that differs from the stored
    // nickname. With stored "Ann", a draft of "Ann" or "  " disables it. If m.user is null, the
    // comparison is against null, so any non-blank draft enables it.
    ProfileButton(m.text("Save"), Icons.Outlined.Check, { scope.launch { profileSaveName(m, busy, message, name) } }, Modifier.width(88.dp), enabled = !busy.value && name.value.isNotBlank() && name.value != m.user?.str("nickname"))
}
