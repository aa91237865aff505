/*
 * Shows the user's email in small muted text, falling back to an empty string when model.user is
 * null.
 */
package app.elmenix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ProfileEmailText(private val model: AppModel) {
    @Composable
    fun Content() {
        Text(
            text = model.user?.str("email").orEmpty(),
            color = Colors.muted,
            fontSize = 14.sp,
            lineHeight = 18.sp
        )
    }
}
