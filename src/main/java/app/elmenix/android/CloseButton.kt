/*
 * Draws a 36dp round, bordered button that calls onClick, and picks its icon by whether an app
 * model is present in the composition.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A round close button for sheets and overlays; its icon and label are PrivacyPolicyCloseIcon's. */
@Composable
fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The local can yield null, so the model is read once here and checked before the icon is
    // chosen.
    val model = LocalAppModel.current
    // Clip comes before clickable, so the ripple stays inside the circle, and Role.Button marks
    // the box as a button for accessibility services.
    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.9f))
            .border(1.dp, Colors.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Without a model, the fallback Close icon has a null content description, so the button
        // has no spoken label.
        if (model != null) PrivacyPolicyCloseIcon(model).Content()
        else Icon(Icons.Outlined.Close, null, tint = Colors.muted)
    }
}
