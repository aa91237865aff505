package app.elmenix.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * A page recorded into [layer] for the glass parts drawn above it (tab bar, lesson header, back
 * buttons) to blur. [origin] is the page's position in the root, so each part can line up the
 * slice that lies behind it. It is state, so those parts redraw when the page moves.
 */
class TabBackdrop(val layer: GraphicsLayer) {
    var origin by mutableStateOf(Offset.Zero)
}

/** The same as setting [TabBackdrop.origin]. */
fun TabBackdrop.setOrigin(value: Offset) {
    origin = value
}
