/*
 * Shows a translated "Change email" label by putting an AppModel in a private holder, whose
 * RowScope extension the public composable calls through with.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ChangeEmailText(private val model: AppModel) {
    @Composable
    fun RowScope.Content() {
        // The English phrase is passed to model.text as a key, not shown directly.
        Text(model.text("Change email"))
    }
}

/** The sign-in panel's "Change email" button label. */
@Composable
fun RowScope.ChangeEmailButtonLabel(model: AppModel) = with(ChangeEmailText(model)) { Content() }
