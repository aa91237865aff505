/*
 * Draws a filled triangle in the bubble colour as a DrawScope callback, sitting on the bubble's
 * right or left edge and pointing outward.
 */
package app.elmenix.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** Small triangle drawn outward from the bubble's right or left edge. */
class BubbleTail(private val right: Boolean, private val bg: Color) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    with(scope) {
      val p = Path().apply {
        val x = if (right) size.width else 0f
        // dir makes the tip point outward: 7dp past the right edge, or 7dp left of x=0. The tip's
        // height of 25.5dp is midway between 19dp and 32dp.
        val dir = if (right) 1f else -1f
        moveTo(x,                19.dp.toPx())
        lineTo(x + dir * 7.dp.toPx(), 25.5.dp.toPx())
        lineTo(x,                32.dp.toPx())
        close()
      }
      drawPath(p, bg)
    }
  }
}
