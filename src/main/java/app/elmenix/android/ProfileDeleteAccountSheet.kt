/*
 * Shows a modal bottom sheet where the user types their account email and confirms the deletion.
 * Three remembered states drive it: email, busy and error. The sheet reads them to lock input and
 * dismissal, and hands all three, with close, to deleteAccountSheetAction, which runs in the
 * model's viewModelScope. While busy is true, the field, both buttons, the close icon and every
 * dismissal path are blocked.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Confirms the account deletion with the account's email. A wrong email, like a failed request,
 * shows the error and deletes nothing. On success the model signs out, and the app shows sign-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileDeleteAccountSheet(m: AppModel, close: () -> Unit) {
    // Not keyed, so the text starts empty each time the sheet enters composition; blank text,
    // including only spaces, keeps the Delete button disabled.
    val email = remember { mutableStateOf("") }
    // Nothing in this composable sets it; deleteAccountSheetAction receives it, and every control
    // here reads it.
    val busy = remember { mutableStateOf(false) }
    // Null hides the notice; it is also handed to deleteAccountSheetAction.
    val error = remember { mutableStateOf<String?>(null) }
    // Neither a drag nor an outside tap closes the sheet while the deletion runs.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !busy.value })
    // onDismissRequest checks busy as well, so no dismissal path calls close while the deletion
    // runs.
    ModalBottomSheet(
        onDismissRequest = { if (!busy.value) close() },
        sheetState = sheet,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color.White,
    ) {
        // imePadding lifts the content above the keyboard, so the field and buttons stay visible
        // while typing.
        Column(
            Modifier.fillMaxWidth().imePadding().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the spare width, so the close icon sits at the row's end.
                Text(m.text("Delete account"), Modifier.weight(1f), fontSize = 22.sp, fontFamily = Nunito, fontWeight = FontWeight.Bold, lineHeight = 29.sp)
                CloseButton({ if (!busy.value) close() })
            }
            Text(
                m.text("This deletes your account and its learning data for good. Type your account email to confirm."),
                fontSize = 14.sp,
                color = Colors.muted,
                lineHeight = 18.sp,
            )
            BasicTextField(
                email.value,
                { email.value = it },
                Modifier.fillMaxWidth().background(Color(0xFFF8FBFF), RoundedCornerShape(12.dp)).border(1.dp, Colors.line, RoundedCornerShape(12.dp)).padding(12.dp),
                enabled = !busy.value,
                textStyle = TextStyle(color = Colors.ink, fontSize = 16.sp, fontFamily = Sans, lineHeight = 21.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                cursorBrush = SolidColor(Colors.blue),
                decorationBox = { field ->
                    Box {
                        // The hint is drawn only while the field is empty, underneath the field
                        // itself in the same Box.
                        if (email.value.isEmpty()) Text(m.text("Email address"), color = Colors.muted, fontSize = 16.sp, lineHeight = 21.sp)
                        field()
                    }
                },
            )
            // No retry action is passed; after an error, the user presses Delete again.
            ErrorNotice(error.value)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Cancel calls close directly; it is disabled while busy, so it cannot dismiss a
                // running deletion.
                ProfileButton(m.text("Cancel"), Icons.Outlined.Close, close, Modifier.weight(1f), enabled = !busy.value)
                // Enabled only when idle and the email is not blank; loading shows the busy state
                // on this button.
                ProfileButton(
                    m.text("Delete account"),
                    Icons.Outlined.Delete,
                    // viewModelScope, not the sheet's: the sign-out at the end must finish after
                    // the profile has left composition.
                    { m.viewModelScope.launch { deleteAccountSheetAction(m, close, busy, error, email) } },
                    Modifier.weight(1f),
                    enabled = !busy.value && email.value.isNotBlank(),
                    primary = true,
                    loading = busy.value,
                )
            }
        }
    }
}
