/*
 * Draws the app's buttons. Action, PrimaryButton and ProfileButton turn their own flags into
 * filled, outlined and loading settings and hand them to the private ButtonBody, which does all
 * the drawing and click handling. ButtonBody keeps one interaction source per button, so a pressed
 * state can change the colours while the finger is down. SecondaryAction is separate: a plain text
 * button with a blue label.
 */
package app.elmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's button. Primary and emphasised ones are filled blue and full width; secondary ones are
 * white with a line; the rest are pale blue, and with [filledPressedColor] they fill blue while
 * pressed.
 */
@Composable
fun Action(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    emphasised: Boolean = false,
    primary: Boolean = false,
    secondary: Boolean = false,
    filledPressedColor: Boolean = false,
) = ButtonBody(
    text, onClick, if (primary || emphasised) modifier.fillMaxWidth() else modifier, enabled,
    filled = primary || emphasised, outlined = secondary, filledPressedColor = filledPressedColor, icon = icon,
)

/** The sign-in screen's full-width button; busy disables it and, on a filled one, shows a spinner. */
@Composable
fun PrimaryButton(text: String, busy: Boolean, outline: Boolean = false, icon: ImageVector? = null, onClick: () -> Unit) =
    ButtonBody(text, onClick, Modifier.fillMaxWidth(), !busy, filled = !outline, outlined = outline, icon = icon, loading = busy && !outline)

/** A text-only action under the sign-in panel's buttons, such as resending the code. */
@Composable
fun SecondaryAction(text: String, onClick: () -> Unit) =
    TextButton(onClick, Modifier.fillMaxWidth()) {
        // This button has no enabled or busy flag, so it takes every tap. Callers decide whether
        // to act; Login, for example, checks its countdown first.
        Text(text, color = Colors.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }

/** The profile's button: [icon] at the end (a spinner while [loading]), [leadingArtwork] before the label. */
@Composable
fun ProfileButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    leadingArtwork: Int? = null,
    fillWidth: Boolean = false,
    loading: Boolean = false,
) = ButtonBody(
    label, onClick, if (fillWidth) modifier.fillMaxWidth() else modifier, enabled,
    filled = primary, outlined = !primary, leading = leadingArtwork, icon = icon, loading = loading,
)

/**
 * Draws a rounded row with an optional leading image, a centred label, and a trailing spinner or
 * icon. It chooses the background from filled, pressed and outlined, and the label colour from the
 * same choice.
 */
@Composable
private fun ButtonBody(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    filled: Boolean,
    outlined: Boolean,
    filledPressedColor: Boolean = false,
    leading: Int? = null,
    icon: ImageVector? = null,
    loading: Boolean = false,
) {
    // The same source goes to clickable and to collectIsPressedAsState, so pressed tracks touches
    // on this row. Remember keeps it across recompositions.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A button is solid when filled, or when filledPressedColor is set and it is held down. The
    // catalog's "View all courses" button is pale blue at rest and turns solid blue only while
    // pressed.
    val solid = filled || (filledPressedColor && pressed)
    // White on the blue fill and blue on the white or pale fills. The label, spinner and icon all
    // take this colour.
    val content = if (solid) Color.White else Colors.blue
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background so the fill is rounded, and the border uses the same shape.
    // Clickable comes before padding, so the padded area also takes taps. Loading blocks clicks
    // but does not dim the button; only enabled lowers alpha to 0.45.
    Row(
        modifier
            .heightIn(min = 46.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(if (solid) Colors.blue else if (outlined) Color.White else Colors.sky)
            .border(1.dp, if (outlined && !solid) Colors.line else Color.Transparent, shape)
            .clickable(source, LocalIndication.current, enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading is a drawable resource id; null shows no image.
        if (leading != null) Image(painterResource(leading), null, Modifier.size(20.dp))
        Text(text, color = content, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, textAlign = TextAlign.Center)
        // When loading and icon are both set, the spinner replaces the icon.
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = content)
    }
}
