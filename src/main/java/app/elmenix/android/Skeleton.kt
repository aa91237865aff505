/*
 * Draws a loading placeholder of one 120dp card and two shorter 16dp bars, all faded together by
 * one repeating alpha animation.
 */
package app.elmenix.android

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** A pulsing placeholder (a card and two text lines) while content loads. */
@Composable
fun Skeleton(modifier: Modifier = Modifier) {
    // Alpha runs from 0.45 to 1 over 800 ms and then back again, without end, so the placeholder
    // never fully disappears.
    val pulse by rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "skeleton pulse",
    )
    // The alpha is applied in a graphics layer on the whole column, so all three shapes fade
    // together and none is animated on its own.
    Column(modifier.fillMaxWidth().graphicsLayer { alpha = pulse }, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.fillMaxWidth().height(120.dp).background(Colors.line, RoundedCornerShape(18.dp)))
        // The text bars take 70% and 45% of the width, so they read as lines of uneven length.
        Box(Modifier.fillMaxWidth(0.7f).height(16.dp).background(Colors.line, RoundedCornerShape(8.dp)))
        Box(Modifier.fillMaxWidth(0.45f).height(16.dp).background(Colors.line, RoundedCornerShape(8.dp)))
    }
}
