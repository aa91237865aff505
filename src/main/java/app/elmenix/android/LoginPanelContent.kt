/*
 * Renders the email-and-code sign-in panel as a Compose column with an email field, a code entry
 * that appears once a challenge exists, a primary action, resend and change-email controls, a
 * privacy link and an error notice. All state lives in MutableState objects supplied by the
 * caller, so the panel reads and writes them directly and recomposes when they change. The flow
 * has two phases: an empty challenge means a code is requested through sendLoginCode, and a
 * non-empty one means the entered code is checked through verifyCode on the given scope. busy
 * gates the actions while a request runs, and seconds gates resending.
 */
package app.elmenix.android

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to caller-owned state rather than owning any itself; it writes email,
 * challenge, code, error and showingPrivacy directly, and hands busy, seconds and the others on to
 * the send and verify helpers.
 */
private class LoginPanelContent(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val showingPrivacy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val challenge: MutableState<String>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val seconds: MutableIntState,
) {
    /**
     * Declared as an operator extension on ColumnScope so the caller can invoke the instance
     * inside a Column, and so Modifier.align(Alignment.Start) further down resolves to the
     * column's horizontal alignment.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LoginVideo() }
                // The address is locked once a challenge is non-empty, so it cannot change while a
                // code sent to it is being verified; Change email clears the challenge to unlock
                // it.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = challenge.value.isEmpty(),
                    singleLine = true,
                    label = { EmailLabel(model) },
                    placeholder = emailPlaceholder(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Colors.bg,
                        unfocusedContainerColor = Colors.bg,
                        focusedBorderColor = Colors.blue,
                        unfocusedBorderColor = Colors.line,
                    ),
                )
                if (challenge.value.isNotEmpty()) {
                    Text(model.text("Verification code"), fontWeight = FontWeight.SemiBold)
                    // The code digits are always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        CodeFieldContent(code = code, error = error)
                    }
                    Text(model.tr("验证码已发送，请查看邮箱。", "Check your email for the verification code."), color = Colors.muted, fontSize = 12.sp)
                }
                val isRequesting = challenge.value.isEmpty()
                Action(
                    text = model.text(if (isRequesting) "Send code" else "Verify and sign in"),
                    enabled = !busy.value && if (isRequesting) Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() else code.value.length == 6,
                    icon = Icons.Outlined.ArrowForward,
                    onClick = {
                        // Request a code first; once a challenge exists, verify the entered code.
                        when {
                            // onClick repeats the enable checks, so a click that arrives after
                            // busy has become true does nothing. When neither branch matches, the
                            // click is ignored.
                            !busy.value && Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() && challenge.value.isEmpty() ->
                                sendLoginCode(scope, busy, model, error, email, challenge, seconds, code)
                            // sendLoginCode is given the scope itself, while verifyCode is called
                            // inside a coroutine launched here on that scope.
                            !busy.value && code.value.length == 6 && challenge.value.isNotEmpty() ->
                                scope.launch { verifyCode(model, busy, error, challenge, code) }
                        }
                    },
                    emphasised = true,
                )
                // The spinner shows whenever busy is set, in either phase.
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(22.dp))
                if (challenge.value.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Resend is enabled only after the seconds countdown reaches 0 and no
                        // request is running. It reuses sendLoginCode with the current email and
                        // state.
                        TextButton(
                            onClick = { sendLoginCode(scope, busy, model, error, email, challenge, seconds, code) },
                            enabled = seconds.intValue == 0 && !busy.value,
                        ) { ResendLabel(model, seconds) }
                        // Clearing challenge returns the panel to the request phase: the email
                        // field is re-enabled, the code UI is hidden and the button goes back to
                        // Send code. code and error are reset as well, so no stale digits or
                        // message carry over.
                        TextButton(
                            onClick = {
                                challenge.value = ""
                                code.value = ""
                                error.value = null
                            },
                            enabled = !busy.value,
                        ) { ChangeEmailButtonLabel(model) }
                    }
                }
                Text(
                    model.text("Your first successful verification creates a ElmeNix account. No password is needed; request a code each time you sign in."),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // Focus is cleared before the privacy view is shown, so no text field keeps focus
                // behind it.
                TextButton(
                    onClick = {
                        focusManager.clearFocus()
                        showingPrivacy.value = true
                    },
                    modifier = Modifier.align(Alignment.Start),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
                ) { PrivacyLabel(model) }
                // error is shared with CodeFieldContent and the send and verify helpers, and
                // Change email resets it to null.
                ErrorNotice(error.value)
                HorizontalDivider(color = Colors.line)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.VerifiedUser, contentDescription = null, modifier = Modifier.size(14.dp), tint = Colors.muted)
                    Spacer(Modifier.width(7.dp))
                    Text(model.text("One account. Your learning journey, everywhere."), color = Colors.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
    }
}
