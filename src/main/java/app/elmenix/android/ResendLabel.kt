/*
 * Shows the resend label, adding the remaining seconds while the count is positive, for example "
 * (12s)".
 */
package app.elmenix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
fun ResendLabel(model: AppModel, seconds: MutableIntState) = Text(model.text("Resend code") + if (seconds.intValue > 0) " (${seconds.intValue}s)" else "")
