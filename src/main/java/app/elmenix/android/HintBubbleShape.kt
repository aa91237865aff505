/*
 * Builds the outline of a hint bubble: a rounded rectangle with a triangular arrow tipped at
 * arrowX. The arrow points up from the top edge when below is true, or down from the bottom edge
 * otherwise. The rectangle gives up the arrow's height on that side, and the two paths are unioned
 * into one generic outline.
 */
package app.elmenix.android

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private class HintBubbleShape(
    private val arrowX: Float,
    private val below: Boolean
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val arrow = with(density) { 12.dp.toPx() }
        val radius = with(density) { 28.dp.toPx() }
        // Keeps the tip between the rounded corners; with a 70px radius and 300px width the range
        // is 70..230. When the width is under twice the radius, the upper bound is raised to the
        // radius so coerceIn gets a valid range and x becomes the radius.
        val x = arrowX.coerceIn(radius, (size.width - radius).coerceAtLeast(radius))
        val bubble = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(
                        0f,
                        if (below) arrow else 0f,
                        size.width,
                        if (below) size.height else size.height - arrow
                    ),
                    cornerRadius = CornerRadius(radius)
                )
            )
        }
        val point = Path().apply {
            // The base corners sit 1px inside the rectangle, so the triangle overlaps it and the
            // union leaves no seam along the edge.
            val outerY = if (below) arrow + 1f else size.height - arrow - 1f
            moveTo(x - arrow, outerY)
            lineTo(x, if (below) 0f else size.height)
            lineTo(x + arrow, outerY)
            close()
        }
        return Outline.Generic(Path.combine(PathOperation.Union, bubble, point))
    }
}
