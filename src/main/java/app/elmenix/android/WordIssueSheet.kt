/*
 * Shows a modal bottom sheet where the user reports a problem with one word: they pick an issue
 * kind from an inline dropdown, edit a contact email and a message, and submit. The entered values
 * live in a WordIssueDraft remembered per word and language. The field callbacks and the kind menu
 * write into that draft, and submit hands it to sendFeedback inside a coroutine. The sending flag
 * is set by submit and written back through a callback given to sendFeedback. While it is true,
 * the fields, the kind toggle, dismissal and the close button are locked.
 */
package app.elmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

/**
 * close runs on dismiss or on the close button only when no send is running; sendFeedback also
 * receives it.
 */
@Composable
fun WordIssueSheet(
    m: AppModel,
    wordId: Int,
    language: String,
    close: () -> Unit,
) {
    // user may be null; then the email starts empty and userId is null.
    val user = m.user
    // Keyed on wordId and language, so opening the sheet for another word or language starts an
    // empty draft. The email is prefilled only when the draft is created; a later change to m.user
    // does not refill it.
    val draft = remember(wordId, language) {
        WordIssueDraft(
            wordId = wordId,
            language = language,
            email = user?.let { str(it, "email") }.orEmpty(),
        )
    }
    // Unlike the email, userId is read from m.user again on each recomposition, so a submit uses
    // the user present at that moment.
    val userId = user?.let { str(it, "id") }
    // sending, error and choosing are remembered without keys, so unlike the draft they are not
    // reset when wordId or language changes.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var choosing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Pairs each stored kind key with the label m.tr gives for it; only the key goes into
    // draft.kind, and the label is only displayed.
    val feedbackKinds = listOf(
        "translation" to m.tr("翻译问题", "Translation"),
        "pronunciation" to m.tr("发音问题", "Pronunciation"),
        "example" to m.tr("例句问题", "Example"),
        "word" to m.tr("单词问题", "Word"),
        "other" to m.tr("其他问题", "Other"),
    )
    val horizontalMargin = 10.dp
    // The sheet cannot be swiped away while a report is being sent.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !sending },
    )
    // Dismiss requests are ignored while sending; the 10 dp horizontal padding leaves a gap
    // between the sheet and the screen edges.
    ModalBottomSheet(
        onDismissRequest = { if (!sending) close() },
        modifier = Modifier.padding(horizontal = horizontalMargin),
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White,
    ) {
        // The guard repeats the submit button's enabled condition, so submit does nothing while a
        // send is running or when the message is empty or only whitespace, such as "   ".
        fun submit() {
            if (sending || draft.message.isBlank()) return
            sending = true
            error = null
            // Hides the keyboard and drops focus before the fields become disabled, so no field
            // keeps editing during the send.
            keyboard?.hide()
            focusManager.clearFocus()
            scope.launch {
                // sending stays true after this launch until sendFeedback calls the last lambda,
                // because nothing else in the sheet resets it; the error lambda is how a failure
                // reaches the text under the fields.
                sendFeedback(m, draft, userId, close, { error = it }, { sending = it })
            }
        }
        // The height is fixed at 530 dp. imePadding shrinks the usable area while the keyboard is
        // open, and the scrolling Column below keeps every field reachable in what remains.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(530.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.White, Color(0xFFF5FAFE)),
                    ),
                )
                .imePadding(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 24.dp, bottom = 28.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The 48 dp side padding keeps the centred title from running under the close
                // button drawn at the top-end corner.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 48.dp)
                        .padding(bottom = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = m.tr("反馈问题", "Report an issue"),
                        color = Colors.ink,
                        fontSize = 24.sp,
                        lineHeight = 31.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    IssueLabel(m.tr("问题类型", "Issue type"))
                    // maxWidth is read once so the toggle row and the opened option list get
                    // exactly the same width.
                    BoxWithConstraints {
                        val choicesWidth = maxWidth
                        Column {
                            // Tapping the row flips choosing and hides the keyboard first, so the
                            // list is not covered. The row ignores taps while sending, and its
                            // background darkens while the list is open.
                            Row(
                                modifier = Modifier
                                    .width(choicesWidth)
                                    .clip(RoundedCornerShape(13.dp))
                                    .background(if (choosing) Color(0xFFEFF5F8) else Color(0xFFF7FAFC))
                                    .border(1.dp, Color(0xFFE1E7EF), RoundedCornerShape(13.dp))
                                    .clickable(enabled = !sending) {
                                        keyboard?.hide()
                                        focusManager.clearFocus()
                                        choosing = !choosing
                                    }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // If draft.kind matches none of the keys, firstOrNull yields null
                                // and the row shows empty text.
                                Text(
                                    feedbackKinds.firstOrNull { it.first == draft.kind }?.second.orEmpty(),
                                    modifier = Modifier.weight(1f),
                                    color = Colors.ink,
                                    fontSize = 15.sp,
                                    lineHeight = 20.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The chevron points up while the list is open and down while it
                                // is closed.
                                Image(
                                    painterResource(if (choosing) R.drawable.chevron_up else R.drawable.chevron_down),
                                    null,
                                    modifier = Modifier.size(20.dp),
                                    colorFilter = ColorFilter.tint(Color(0xFF444653)),
                                )
                            }
                            // The option list is laid out in the Column below the toggle, so
                            // opening it pushes the email and message fields down.
                            if (choosing) {
                                Column(
                                    modifier = Modifier
                                        .width(choicesWidth)
                                        .clip(RoundedCornerShape(13.dp))
                                        .background(Color(0xFFF7FAFC))
                                        .border(1.dp, Color(0xFFE1E7EF), RoundedCornerShape(13.dp))
                                        .padding(4.dp),
                                ) {
                                    // The option equal to draft.kind is drawn SemiBold. Picking
                                    // one stores its key, not its label, and closes the list.
                                    feedbackKinds.forEach { option ->
                                        Text(
                                            option.second,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 32.dp)
                                                .clip(RoundedCornerShape(10.dp))
                                                .clickable {
                                                    draft.kind = option.first
                                                    choosing = false
                                                }
                                                .padding(horizontal = 12.dp, vertical = 8.dp),
                                            color = Colors.ink,
                                            fontSize = 15.sp,
                                            lineHeight = 20.sp,
                                            fontWeight = if (draft.kind == option.first) FontWeight.SemiBold else FontWeight.Medium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    IssueLabel(m.tr("联系邮箱", "Contact email"))
                    // multiline = false gives this field a single line and the email keyboard
                    // type; edits go through EditEmailFunction into the draft.
                    IssueField(
                        value = draft.email,
                        onValueChange = EditEmailFunction(draft),
                        label = m.tr("联系邮箱", "Contact email"),
                        enabled = !sending,
                        multiline = false,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    IssueLabel(m.tr("补充说明", "Additional details"))
                    // The message field is the one submit checks, so the button stays disabled
                    // until this text has a non-whitespace character.
                    IssueField(
                        value = draft.message,
                        onValueChange = EditMessageFunction(draft),
                        label = m.tr("补充说明", "Additional details"),
                        enabled = !sending,
                        multiline = true,
                    )
                }
                // Shown only while error is non-null; submit clears it before each send, so an old
                // failure disappears on retry.
                error?.let {
                    Text(
                        m.text(it),
                        color = Color(0xFFBB3A45),
                        fontSize = 14.sp,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Enabled only when idle and the message is not blank; loading receives
                    // sending, so the button reflects an active send.
                    ProfileButton(
                        label = m.tr("提交反馈", "Submit feedback"),
                        icon = Icons.Outlined.Send,
                        onClick = { submit() },
                        enabled = !sending && draft.message.isNotBlank(),
                        primary = true,
                        leadingArtwork = R.drawable.feedback_send,
                        fillWidth = true,
                        loading = sending,
                    )
                }
            }
            // Placed after the Column inside the same Box, so it is drawn above the scrolling
            // content. While sending, it is dimmed to 55% alpha and its click does nothing.
            CloseButton(
                onClick = { if (!sending) close() },
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 16.dp)
                    .alpha(if (sending) 0.55f else 1f),
            )
        }
    }
}

/**
 * Caption text placed above each input, using the same colour, size and line height as the field
 * text.
 */
@Composable
private fun IssueLabel(label: String) {
    Text(
        label,
        color = Color(0xFF27394F),
        fontSize = 15.sp,
        lineHeight = 20.sp,
    )
}

/**
 * Bordered text input shared by the email and message fields. multiline switches between a fixed
 * 100 dp box with top-aligned, wrapping text and a single line at least 46 dp tall with vertically
 * centred text.
 */
@Composable
private fun IssueField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    multiline: Boolean,
) {
    // Background and border come before padding in the modifier chain, so the 8 or 12 dp inset
    // sits inside the border. The semantics label supplies the accessible name because the field
    // shows no placeholder of its own.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = !multiline,
        keyboardOptions = KeyboardOptions(keyboardType = if (multiline) KeyboardType.Text else KeyboardType.Email),
        decorationBox = { innerTextField ->
            Box(contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart) {
                // The decoration box adds only alignment around the editable text; the border and
                // background come from the modifier.
                innerTextField()
            }
        },
        textStyle = TextStyle(
            color = Color(0xFF27394F),
            fontSize = 15.sp,
            lineHeight = 20.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .then(if (multiline) Modifier.height(100.dp) else Modifier.heightIn(min = 46.dp))
            .background(Color.White, RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFD3E3F1), RoundedCornerShape(10.dp))
            .semantics { contentDescription = label }
            .padding(if (multiline) 8.dp else 12.dp),
    )
}
