package app.elmenix.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class PrivacyPolicyText(private val model: AppModel) {
    @Composable
    fun RowScope.Content() {
        // Chinese and English wording both pass to model.tr; its result is shown.
        Text(model.tr("隐私政策", "Privacy policy"), textDecoration = TextDecoration.Underline)
    }
}

/** The "Privacy policy" link label, on the sign-in screen and in the panel. */
@Composable
fun RowScope.PrivacyLabel(model: AppModel) = with(PrivacyPolicyText(model)) { Content() }

/**
 * The privacy sheet opened from the sign-in screen: the policy's title and paragraphs, with Sheet's
 * close button (PrivacyPolicyCloseIcon).
 */
@Composable
fun PrivacyPolicySheet(model: AppModel, close: () -> Unit) = Sheet(close) {
    ProvideTextStyle(TextStyle(color = Colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)) {
        Row(Modifier.padding(top = 6.dp, end = 44.dp)) { PrivacyLabel(model) }
    }
    privacyPolicyParagraphs.forEach { Text(model.text(it), color = Colors.ink, fontSize = 15.sp, lineHeight = 22.sp) }
}

/** The policy's paragraphs, as interface text keys: what the app's own code does with data. */
private val privacyPolicyParagraphs = listOf(
    "ElmeNix uses your email address to send you the sign-in code and to identify your account.",
    "Your nickname and the avatar you choose are kept with your account.",
    "Your learning data is sent to the ElmeNix server to keep your progress: study time, audio progress, practice answers, placement answers and level, goals and preferences.",
    "When you report a problem with a word, the report and the contact email you give are sent to the server.",
    "The app keeps your signed-in session on this device, and records the screens you open and what you do in the app for analytics.",
    "Delete account in Personal settings removes your account and its learning data. Signing out clears the session from this device.",
)
