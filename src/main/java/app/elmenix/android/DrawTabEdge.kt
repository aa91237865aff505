/*
 * Traces one path down the left side, optionally around the bottom, then up the right side, and
 * strokes it in 1dp.
 */
package app.elmenix.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the side borders of a theme card; the last card also gets rounded bottom corners.
internal class DrawTabEdge(private val last: Boolean) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val strokeWidth = 1.dp.toPx()
            // Sides stop 22dp short of the bottom on the last card, where the curves take over.
            val edgeBottom = size.height - (if (last) 22.dp.toPx() else 0f)
            // Insetting by half the stroke keeps the whole line inside the bounds.
            val half = strokeWidth / 2
            val path = Path()
            path.moveTo(half, 0f)
            path.lineTo(half, edgeBottom)
            if (last) {
                val corner = 22.dp.toPx()
                path.quadraticTo(half, size.height - half, corner, size.height - half)
                path.lineTo(size.width - corner, size.height - half)
                path.quadraticTo(size.width - half, size.height - half, size.width - half, edgeBottom)
            } else {
                // Jumps across without drawing, so other cards get no bottom border.
                path.moveTo(size.width - half, edgeBottom)
            }
            path.lineTo(size.width - half, 0f)
            drawPath(path, Color(0xFFDBEAF0), style = Stroke(strokeWidth))
        }
    }
}
