/*
 * Draws a muted outlined close icon whose content description comes from model.tr, given a Chinese
 * and an English label.
 */
package app.elmenix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class PrivacyPolicyCloseIcon(private val model: AppModel) {
    @Composable
    fun Content() {
        Icon(
            Icons.Outlined.Close,
            contentDescription = model.tr("关闭", "Close"),
            tint = Colors.muted
        )
    }
}
