/*
 * Renders a sheet body that can be used as column content. It draws a full-width box with a
 * diagonal gradient from the given background colour to white. Inside are a scrollable, padded
 * content area drawn in Colors.ink and a close button pinned over the top-end corner. While busy,
 * that button is dimmed and its clicks do nothing.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Implements the composable function type itself, so an instance can be passed where a ColumnScope
 * content lambda is expected; the scope argument is never read.
 */
private class GachaSheetBody(
    private val background: Color,
    private val busy: Boolean,
    private val close: () -> Unit,
    private val content: @Composable () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(background, Color.White)))
        ) {
            // Scroll comes before padding in the chain, so the 22dp inset scrolls along with the
            // content rather than staying fixed at the box edges.
            Box(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp)
            ) {
                CompositionLocalProvider(LocalContentColor provides Colors.ink) {
                    content()
                }
            }
            // Closing is ignored while the sheet is busy.
            val onClose = remember(busy, close) { { if (!busy) close() } }
            // Placed after the scroll box so it draws on top of the content and keeps its corner
            // while the content scrolls.
            CloseButton(
                onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 16.dp)
                    .alpha(if (busy) 0.4f else 1f)
            )
        }
    }
}
