/*
 * Renders one entry of a lazy dialogue list as a row holding a participant figure and a rounded
 * speech bubble with a small rotated square as its tail. The side is picked from where the speaker
 * sits in `speakers`, and the row is mirrored to match. The bubble holds a `LessonSentence` and,
 * when shown, a translation below a divider. Per-line translation choices live in `overrides`, a
 * map shared by every row, and fall back to the global `translation` flag. The line whose id
 * equals `activeId` gets a border and the active flag, and playback goes through `play` with the
 * line's id.
 */
package app.elmenix.android

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** One dialogue line: the participant figure beside its speech bubble. */
class DialogueItemContent(
    private val items: List<JSONObject>,
    private val speakers: List<String>,
    private val track: JSONObject?,
    private val characters: List<JSONObject>,
    private val overrides: SnapshotStateMap<String, Boolean>,
    private val translation: Boolean,
    private val activeId: String?,
    private val model: AppModel,
    private val terms: List<String>,
    private val play: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be a valid position in `items`; the lazy list supplies it.
        val item = items[index]
        val id = str(item, "id")
        // The speaker id comes from "speaker_id", with the "speaker" value passed to `str` as the
        // fallback.
        val speakerId = str(item, "speaker_id", str(item, "speaker"))
        // Odd positions go right and even ones go left: with speakers ["a","b"], "a" (0) is left
        // and "b" (1) is right. An unknown speaker gives -1, and -1 % 2 is -1 in Kotlin, so it is
        // placed left.
        val isRight = speakers.indexOf(speakerId) % 2 == 1
        // A character matches if its id equals the track's cast entry for this speaker, or equals
        // the speaker id, or its name does. The first match wins, and the result is null when
        // nothing matches.
        val speaker = characters.firstOrNull {
            str(it, "id") == track?.optJSONObject("cast")?.let { cast -> str(cast, speakerId) } ||
                str(it, "id") == speakerId || str(it, "name") == speakerId
        }
        // A stored per-line choice wins over the global flag.
        val showTranslation = overrides[id] ?: translation
        val bubble = if (isRight) Color(0xFFE4EEFB) else Color.White
        Row(
            Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top
        ) {
            // The spacer keeps an 8dp gap on the side away from the figure, so left and right rows
            // stay symmetric.
            if (isRight) {
                Spacer(Modifier.width(8.dp))
            } else {
                DialogueParticipant(speaker, item, trailing = false)
            }
            Column(
                Modifier
                    .weight(1f)
                    .drawBehind {
                        // The tail square is rotated about the centre of the drawing area. Because
                        // it is drawn before the background modifier, the bubble paints over all
                        // of it except the part that sticks out.
                        rotate(45f) {
                            drawRoundRect(
                                bubble,
                                topLeft = Offset(if (isRight) size.width - 5.dp.toPx() else -7.dp.toPx(), 17.dp.toPx()),
                                size = Size(12.dp.toPx(), 12.dp.toPx()),
                                cornerRadius = CornerRadius(3.dp.toPx())
                            )
                        }
                    }
                    .background(bubble, RoundedCornerShape(17.dp))
                    .then(
                        if (activeId == id) {
                            Modifier.border(2.5.dp, Color(0xFF21A0EE), RoundedCornerShape(17.dp))
                        } else {
                            Modifier
                        }
                    )
                    .animateContentSize(tween(180))
                    .padding(13.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The line is playable only when the track has a segment with this id. The toggle
                // stores the opposite of what is shown now, so it flips the visible state even
                // before any override exists.
                LessonSentence(
                    model = model,
                    text = str(item, "en"),
                    terms = terms,
                    right = isRight,
                    translation = showTranslation,
                    playable = track?.let { objects(it, "segments") }?.any { str(it, "id") == id } == true,
                    active = activeId == id,
                    onPlay = { play(id) },
                    onTranslation = { overrides[id] = !showTranslation }
                )
                if (showTranslation) {
                    HorizontalDivider(
                        color = Color(if (isRight) 0xFFCDDEF1 else 0xFFE8ECF1)
                    )
                    Text(
                        str(item, "zh"),
                        color = Color(if (isRight) 0xFF6683A1 else 0xFF82909E),
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    )
                }
            }
            // This mirrors the opening branch: right-hand rows put the figure after the bubble.
            if (isRight) {
                DialogueParticipant(speaker, item, trailing = true)
            } else {
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
