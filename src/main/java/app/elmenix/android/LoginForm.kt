package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A white card holding the sign-in steps; [padding] is its inner inset in dp. */
@Composable
fun Panel(modifier: Modifier = Modifier, padding: Int = 20, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier
        .fillMaxWidth()
        .shadow(16.dp, RoundedCornerShape(26.dp), ambientColor = Color(0x14335064), spotColor = Color(0x20335064))
        .background(Color.White, RoundedCornerShape(26.dp))
        .padding(padding.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    content = content,
)

/** The small capitalised title of a sign-in step. */
@Composable
fun MethodTitle(text: String) =
    Text(text, color = Colors.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, letterSpacing = 1.2.sp)

/** The email field of the sign-in screen; the keyboard's Done key calls [onDone]. */
@Composable
fun EmailInput(value: String, placeholder: String, onValueChange: (String) -> Unit, onDone: () -> Unit) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.fillMaxWidth(),
    singleLine = true,
    placeholder = { Text(placeholder, color = Colors.muted) },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
    keyboardActions = KeyboardActions(onDone = { onDone() }),
    shape = RoundedCornerShape(14.dp),
    colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Colors.bg,
        unfocusedContainerColor = Colors.bg,
        focusedBorderColor = Colors.blue,
        unfocusedBorderColor = Colors.line,
    ),
)

/** The email field's label in the sign-in panel. */
@Composable
fun EmailLabel(model: AppModel) = Text(model.text("Email address"))

/** The email field's placeholder in the sign-in panel: an example address, not a phrase. */
fun emailPlaceholder(): @Composable () -> Unit = { Text("name@example.com", color = Colors.muted) }

/** How the account comes about, with the link that opens the privacy policy. */
@Composable
fun TermsText(model: AppModel, onPrivacy: () -> Unit) = Column(
    Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text(
        model.text("Your first successful verification creates a ElmeNix account. No password is needed; request a code each time you sign in."),
        color = Colors.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        textAlign = TextAlign.Center,
    )
    TextButton(onPrivacy, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)) { PrivacyLabel(model) }
}
