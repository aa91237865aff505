package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The figure beside a dialogue bubble: a round badge with the speaker's initial and the name
 * below it. Without a matching character the line's speaker id is shown. [trailing] is the right
 * side, which gets the bubble's blue tint.
 */
@Composable
internal fun DialogueParticipant(speaker: JSONObject?, item: JSONObject, trailing: Boolean) {
    val name = speaker?.let { str(it, "name") }.orEmpty()
        .ifEmpty { str(item, "speaker_id", str(item, "speaker")) }
    Column(Modifier.width(48.dp), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {
        Box(
            Modifier.size(40.dp).background(if (trailing) Color(0xFFD3E4F8) else Color(0xFFFFF1D6), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.take(1).uppercase(),
                color = if (trailing) Color(0xFF3C6C9C) else Color(0xFF9A6A1C),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Nunito,
            )
        }
        Text(
            name,
            color = Colors.muted,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
