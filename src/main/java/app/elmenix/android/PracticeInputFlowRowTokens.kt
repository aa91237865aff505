/*
 * Renders the pool of selectable tokens, one cell per token in list order. A token whose index is
 * in chosen stays in the row as a faint placeholder with no shared element and a no-op click.
 * Every other token carries the tile-index key that the slot row also uses, so moving an index
 * into or out of chosen animates the tile between pool and slot. Tapping an unused token appends
 * its index to picked.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect

@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalSharedTransitionApi::class)
internal fun FlowRowScope.PracticeInputFlowRowTokens(
    tokens: List<String>,
    chosen: List<Int>,
    sharedTransitionScope: SharedTransitionScope,
    animatedContentScope: AnimatedContentScope,
    picked: MutableState<List<Int>>,
    onChange: (String) -> Unit,
    phrase: Boolean,
    feedback: Int,
    shape: RoundedCornerShape,
    locked: Boolean,
    tiles: Boolean,
    expected: String,
    elapsed: State<Float>,
    motion: TweenSpec<Rect>
) {
    // Because only unused tokens append, a tap here never adds an index that chosen already holds.
    tokens.forEachIndexed { index, token ->
        val used = index in chosen
        PracticeInputCell(
            text = token,
            inPool = true,
            feedback = feedback,
            shape = shape,
            locked = locked,
            tiles = tiles,
            expected = expected,
            elapsed = elapsed,
            placeholder = used,
            modifier = when {
                // A used token keeps its cell in the row at 0.15 alpha, so the other tokens do not
                // reflow while its tile sits in a slot.
                used -> Modifier.alpha(0.15f)
                else -> with(sharedTransitionScope) {
                    // Only unused tokens register the key, so the same tile key is not claimed by
                    // pool and slot at once.
                    Modifier.sharedElement(
                        rememberSharedContentState("tile-$index"),
                        animatedContentScope,
                        boundsTransform = { _, _ -> motion }
                    )
                }
            },
            onClick = if (used) {
                {}
            } else {
                { picked.update(tokens, onChange, phrase, picked.value + index) }
            }
        )
    }
}
