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
 * The privacy sheet opened from the sign-in screen: the policy's title, with Sheet's close button
 * (PrivacyPolicyCloseIcon).
 */
@Composable
fun PrivacyPolicySheet(model: AppModel, close: () -> Unit) = Sheet(close) {
    ProvideTextStyle(TextStyle(color = Colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito)) {
        Row(Modifier.padding(top = 6.dp, end = 44.dp)) { PrivacyLabel(model) }
    }
}
