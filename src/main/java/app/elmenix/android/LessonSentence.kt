package app.elmenix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The English text of one lesson line. Vocabulary [terms] found in it are highlighted word by word
 * through tokenHighlightRanges. A play button shows when the line has its own audio segment, and
 * the languages button shows or hides the line's translation.
 */
@Composable
internal fun LessonSentence(
    model: AppModel,
    text: String,
    terms: List<String>,
    right: Boolean,
    translation: Boolean,
    playable: Boolean,
    active: Boolean,
    onPlay: () -> Unit,
    onTranslation: () -> Unit,
) {
    val sentence = text.trim()
    val styled = remember(sentence, terms) {
        // Character ranges of the sentence covered by a term, matched as whole words.
        val marked = terms.filter { it.isNotBlank() }.flatMap { term ->
            Regex("(?<![\\p{L}\\p{N}])${Regex.escape(term.trim())}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
                .findAll(sentence).map { it.range }.toList()
        }
        buildAnnotatedString {
            // Each token is a word with the spaces after it, so the tokens rebuild the sentence.
            Regex("\\S+\\s*").findAll(sentence).forEach { token ->
                val start = length
                append(token.value)
                tokenHighlightRanges(token.value, token.range.first, marked).forEach { range ->
                    addStyle(SpanStyle(color = Color(0xFF0E7FC7), fontWeight = FontWeight.Bold), start + range.first, start + range.last + 1)
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
        Text(
            styled,
            Modifier.weight(1f),
            color = if (active) Color(0xFF0B5E93) else Colors.ink,
            fontSize = 16.sp,
            lineHeight = 23.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
        )
        if (playable) {
            Icon(
                painterResource(R.drawable.lesson_volume),
                model.text("Play audio"),
                Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onPlay).padding(5.dp),
                tint = if (active) Colors.blue else Color(0xFF7C9BB5),
            )
        }
        Icon(
            painterResource(R.drawable.lesson_languages),
            model.text("Translation"),
            Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onTranslation).padding(5.dp),
            tint = if (translation) Colors.blue else if (right) Color(0xFF8EA7C2) else Color(0xFFA3B1BF),
        )
    }
}
