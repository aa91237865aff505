package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A bottom sheet (GachaSheet's) with a scrolling column inset by [padding] dp and a close button
 * at the top end; titles leave room for it. Dismissing calls [close].
 */
@Composable
fun Sheet(close: () -> Unit, padding: Int = 22, background: Color = Color.White, content: @Composable ColumnScope.() -> Unit) =
    GachaSheet(close, color = background) {
        Box(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(padding.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )
            CloseButton(close, Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp))
        }
    }

/** The same sheet with the inset given in Dp. */
@Composable
fun Sheet(close: () -> Unit, padding: Dp, background: Color = Color.White, content: @Composable ColumnScope.() -> Unit) =
    Sheet(close, padding.value.toInt(), background, content)
