package app.elmenix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration

private class PrivacyPolicyText(private val model: AppModel) {
    @Composable
    fun RowScope.Content() {
        // Chinese and English wording both pass to model.tr; its result is shown.
        Text(model.tr("隐私政策", "Privacy policy"), textDecoration = TextDecoration.Underline)
    }
}
