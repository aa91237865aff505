package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A failure message, shown only when [error] is not null, with a "Retry" button when [retry] is
 * given. The message goes through the model's text, so known messages are translated.
 */
@Composable
fun ErrorNotice(error: String?, retry: (() -> Unit)? = null) {
    if (error == null) return
    val model = LocalAppModel.current
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFF1F0), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(18.dp), tint = Color(0xFFD93B30))
        Text(model?.text(error) ?: error, Modifier.weight(1f), color = Color(0xFFB3261E), fontSize = 13.sp, lineHeight = 18.sp)
        if (retry != null) TextButton(retry) { Text(model?.text("Retry") ?: "Retry", color = Colors.blue, fontSize = 13.sp) }
    }
}

/** The sign-in screen's message line: the same notice, without a retry. */
@Composable
fun StatusMessage(error: String?) = ErrorNotice(error)
