/*
 * Lays out a typed answer in a flow row as fixed-width cells, one for each letter or digit of the
 * expected answer, with spaces and punctuation drawn between them as plain text. The field's text
 * holds only the typed letters and digits, so cell i shows the i-th typed character no matter how
 * much punctuation comes before it. Each cell writes its position into bounds under the same
 * index. Tapping a cell moves the field's caret there and requests focus.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One cell per letter or digit of [expected]; other characters are shown as plain text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PracticeInputCellsContent(
    expected: String,
    field: MutableState<TextFieldValue>,
    bounds: SnapshotStateMap<Int, Offset>,
    requester: FocusRequester,
    feedback: Int,
    shape: RoundedCornerShape,
    locked: Boolean,
    tiles: Boolean,
    elapsed: State<Float>,
) {
    // Counts only letters and digits, so it maps each cell to a position in the typed text: for
    // "a-b", 'a' is cell 0 and 'b' is cell 1.
    var letterIndex = 0
    for (c in expected) {
        if (c.isLetterOrDigit()) {
            val i = letterIndex++
            val shown = field.value.text.getOrNull(i)?.toString() ?: " "
            // The bounds entry is relative to the parent and is updated on every layout. With "x"
            // typed, tapping cell 1 sets the caret to 1, but with an empty field the caret goes to
            // 0.
            PracticeInputCell(
                feedback, shape, locked, tiles, expected, elapsed, shown,
                modifier = Modifier
                    .width(34.dp)
                    .onGloballyPositioned { bounds[i] = it.positionInParent() },
                onClick = {
                    // Move the caret to this cell, never past the typed text.
                    field.value = field.value.copy(
                        selection = TextRange(i.coerceAtMost(field.value.text.length)),
                    )
                    requester.requestFocus()
                },
            )
        } else {
            // Whitespace gets a wider minimum than punctuation so that word gaps stay visible. The
            // 46dp height keeps separators level with the cells.
            Text(
                text = c.toString(),
                fontSize = 22.sp,
                modifier = Modifier
                    .widthIn(min = if (c.isWhitespace()) 10.dp else 6.dp)
                    .height(46.dp),
            )
        }
    }
}
