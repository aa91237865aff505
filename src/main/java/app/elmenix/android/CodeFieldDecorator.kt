/*
 * Draws six digit cells over the text field passed as inner, and reads the shared code state on
 * each recomposition. Cell i shows the i-th character, or a blank when there is none. The cell
 * whose index equals the code length gets a thicker blue border, so with "123" the fourth cell is
 * marked, and with six digits no cell is.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The real text field is invisible; the row draws one cell per digit, highlighting the next one to fill.
@Composable
fun CodeFieldDecorator(code: MutableState<String>, inner: @Composable () -> Unit) {
    // inner() is placed first, so the Row is drawn on top of it in the Box.
    Box(contentAlignment = Alignment.TopStart) {
        inner()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Indices 0 to 5 match the six-digit cap on input, and the spacer before index 3
            // splits the cells into two groups of three.
            repeat(6) { index ->
                if (index == 3) Spacer(Modifier.width(8.dp))
                Text(
                    code.value.getOrNull(index)?.toString() ?: " ",
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .background(Colors.bg, RoundedCornerShape(10.dp))
                        .border(
                            if (index == code.value.length) 2.dp else 1.dp,
                            if (index == code.value.length) Colors.blue else Colors.line,
                            RoundedCornerShape(10.dp),
                        )
                        .padding(top = 7.dp),
                    fontSize = 24.sp,
                    fontFamily = Nunito,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
