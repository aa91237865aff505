/*
 * Draws an 88dp header that shows a blurred, tinted copy of the backdrop content lying behind it,
 * fading out toward its bottom edge. The header tracks its own root position, and each draw pass
 * re-records the backdrop layer shifted by the gap between the two origins. Blur is applied only
 * on API 31 and above; older devices get a more opaque tint instead.
 */
package app.elmenix.android

import android.os.Build

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
internal fun LessonHeaderMaterial(
    backdrop: TabBackdrop,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions and re-recorded on every draw, so the blur follows backdrop
    // changes.
    val headerLayer = rememberGraphicsLayer()
    var windowOrigin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier
            .fillMaxWidth()
            .height(88.dp)
            .onGloballyPositioned { windowOrigin = it.positionInRoot() }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Records the part of the backdrop behind the header, then blurs and fades it.
                val localOrigin = backdrop.origin - windowOrigin
                // The layer is sized to the header; painting Colors.bg first means areas the
                // backdrop leaves uncovered blur into the background colour, not into
                // transparency.
                headerLayer.record(IntSize(size.width.toInt(), size.height.toInt())) {
                    drawRect(Colors.bg)
                    // Example: backdrop origin (0, 0) and header at (0, 40) translate by (0, -40),
                    // so the backdrop content behind the header lines up with it.
                    translate(localOrigin.x, localOrigin.y) {
                        drawLayer(backdrop.layer)
                    }
                }
                // BlurEffect relies on RenderEffect, available from API 31, so older versions
                // render the layer unblurred.
                headerLayer.renderEffect =
                    if (Build.VERSION.SDK_INT >= 31) {
                        BlurEffect(7.dp.toPx(), 7.dp.toPx(), TileMode.Clamp)
                    } else {
                        null
                    }
                drawLayer(headerLayer)
                drawRect(Colors.bg.copy(alpha = if (Build.VERSION.SDK_INT >= 31) 0.72f else 0.94f))
                // DstIn keeps existing pixels in proportion to the gradient alpha: the top 64%
                // stays whole and the rest fades out. The Offscreen compositing set above limits
                // this mask to the header's own pixels.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.White,
                        0.64f to Color.White,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
    )
}
