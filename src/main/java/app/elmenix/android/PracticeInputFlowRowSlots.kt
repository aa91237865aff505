/*
 * Lays out one slot per token, where slot i shows the token whose index sits at position i of
 * chosen and any slot past the end of chosen shows a blank placeholder. Slot boxes and the tiles
 * inside them carry shared-transition keys, so they animate with motion when the content changes.
 * Tapping a filled slot removes its token index from picked.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

/**
 * tokens.size fixes the slot count and chosen may be shorter: with 4 tokens and chosen [2, 0],
 * slots 0 and 1 show tokens[2] and tokens[0], and slots 2 and 3 stay empty.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalSharedTransitionApi::class)
internal fun FlowRowScope.PracticeInputFlowRowSlots(
    tokens: List<String>,
    chosen: List<Int>,
    sharedTransitionScope: SharedTransitionScope,
    animatedContentScope: AnimatedContentScope,
    motion: TweenSpec<Rect>,
    picked: MutableState<List<Int>>,
    onChange: (String) -> Unit,
    phrase: Boolean,
    expected: String,
    feedback: Int,
    shape: RoundedCornerShape,
    locked: Boolean,
    tiles: Boolean,
    elapsed: State<Float>
) {
    for (index in tokens.indices) {
        // getOrNull returns null past the end of chosen, which selects the empty-slot branch
        // instead of throwing.
        val tokenIndex = chosen.getOrNull(index)
        with(sharedTransitionScope) {
            // The slot-index key keeps each slot box matched across content states so its bounds
            // animate, and RemeasureToBounds remeasures the content to the animating size.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.sharedBounds(
                    sharedContentState = rememberSharedContentState(key = "slot-$index"),
                    animatedVisibilityScope = animatedContentScope,
                    boundsTransform = { _, _ -> motion },
                    resizeMode = SharedTransitionScope.ResizeMode.RemeasureToBounds
                )
            ) {
                // For the empty width, with phrase false an expected of "window" (6 characters)
                // gives 34dp and "windows" (7) gives 64dp; with phrase true every empty slot is
                // 64dp.
                if (tokenIndex != null) {
                    // The tile-tokenIndex key matches the pool tile's key in the token row, so the
                    // tile appears to travel between pool and slot. A tap drops every occurrence
                    // of tokenIndex from picked and passes the shorter list to update.
                    PracticeInputCell(
                        text = tokens[tokenIndex],
                        feedback = feedback,
                        shape = shape,
                        locked = locked,
                        tiles = tiles,
                        expected = expected,
                        elapsed = elapsed,
                        modifier = Modifier.sharedElement(
                            sharedTransitionScope.rememberSharedContentState("tile-$tokenIndex"),
                            animatedContentScope,
                            boundsTransform = { _, _ -> motion }
                        ),
                        onClick = {
                            val next = picked.value
                                .filter { candidate -> tokenIndex == null || candidate != tokenIndex }
                            picked.update(tokens, onChange, phrase, next)
                        }
                    )
                } else {
                    // Empty slot: narrower for short single words
                    PracticeInputCell(
                        text = " ",
                        feedback = feedback,
                        shape = shape,
                        locked = locked,
                        tiles = tiles,
                        expected = expected,
                        elapsed = elapsed,
                        placeholder = true,
                        modifier = Modifier.width(if (!phrase && expected.length <= 6) 34.dp else 64.dp),
                        onClick = {}
                    )
                }
            }
        }
    }
}
