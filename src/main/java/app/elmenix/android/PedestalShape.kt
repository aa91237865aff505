package app.elmenix.android

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * The character's pedestal: straight sides with a bowed cap at the top and a
 * mirrored bowed cap at the bottom, drawn as one continuous outline.
 */
internal class PedestalShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val w = size.width
        val h = size.height
        // Each cap takes 18% of the height. For example, h = 100 gives two 18-unit caps and 64
        // units of straight side.
        val capHeight = h * 0.18f // height of each curved cap
        val path = Path().apply {
            // The control points are symmetric about w / 2, so each crest has a flat tangent and
            // no kink.
            moveTo(0f, capHeight)
            // Top cap: from the left side up to the centre crest.
            cubicTo(0f, capHeight * 0.448f, w * 0.224f, 0f, w / 2, 0f)
            // Mirror down to the right side.
            cubicTo(w * 0.776f, 0f, w, capHeight * 0.448f, w, capHeight)
            // Right side, then the bottom cap mirrored from the top.
            lineTo(w, h - capHeight)
            // The bottom cap repeats the top with each y replaced by h - y.
            cubicTo(w, h - capHeight * 0.448f, w * 0.776f, h, w / 2, h)
            cubicTo(w * 0.224f, h, 0f, h - capHeight * 0.448f, 0f, h - capHeight)
            close()
        }
        // Generic is used because the path is neither a rectangle nor a rounded rectangle.
        return Outline.Generic(path)
    }
}
