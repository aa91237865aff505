/*
 * Arranges a word-order answer as two flow rows in a column: the upper row shows slots for the
 * chosen order and the lower row shows the tokens. Both rows get the same SharedTransitionScope
 * receiver, AnimatedContentScope, TweenSpec<Rect> motion, picked state and onChange callback. The
 * two rows therefore work on one selection and inside one transition context.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

/** Two token rows for the [chosen] order, stacked in a column. */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun SharedTransitionScope.PracticeInputChosenContent(
    animatedContentScope: AnimatedContentScope,
    chosen: List<Int>,
    tokens: List<String>,
    motion: TweenSpec<Rect>,
    picked: MutableState<List<Int>>,
    onChange: (String) -> Unit,
    phrase: Boolean,
    expected: String,
    feedback: Int,
    shape: RoundedCornerShape,
    locked: Boolean,
    tiles: Boolean,
    elapsed: State<Float>,
) {
    // The 18dp gap between the rows is wider than the 6dp spacing inside each row, which keeps the
    // slots and the tokens visibly separate.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Inside FlowRow, `this` is the FlowRowScope, so the SharedTransitionScope receiver must
        // be named explicitly as this@PracticeInputChosenContent.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Arguments are passed by name because several share a type, such as the Booleans
            // phrase, locked and tiles. A swapped positional argument would still compile.
            PracticeInputFlowRowSlots(
                tokens = tokens, chosen = chosen, sharedTransitionScope = this@PracticeInputChosenContent,
                animatedContentScope = animatedContentScope, motion = motion, picked = picked,
                onChange = onChange, phrase = phrase, expected = expected, feedback = feedback,
                shape = shape, locked = locked, tiles = tiles, elapsed = elapsed,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This row gets the same chosen list and picked state as the slots above, so a token's
            // place in one row matches its state in the other.
            PracticeInputFlowRowTokens(
                tokens = tokens, chosen = chosen, sharedTransitionScope = this@PracticeInputChosenContent,
                animatedContentScope = animatedContentScope, picked = picked,
                onChange = onChange, phrase = phrase, feedback = feedback,
                shape = shape, locked = locked, tiles = tiles,
                expected = expected, elapsed = elapsed, motion = motion,
            )
        }
    }
}
