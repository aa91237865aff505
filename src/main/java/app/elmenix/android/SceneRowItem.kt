/*
 * Renders a lazy-list row with the pack's scene text centred between two 20dp divider lines. The
 * text is read from the JSONObject on each composition, and nothing is shown when it is empty.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Scene title centred between two short divider lines; shown only when the pack has a scene. */
class SceneRowItem(private val pack: JSONObject) {
  @Composable
  fun LazyItemScope.Content() {
    // When the scene string is empty, no Row is emitted, so the item takes no height or bottom
    // padding.
    if (pack.str("scene").isNotEmpty()) {
      Row(
        Modifier.fillMaxWidth().padding(bottom = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        HorizontalDivider(Modifier.width(20.dp), color = Color(0xFFE0E4E9))
        // With weight and fill = false, long text wraps in the space the dividers leave instead of
        // pushing them out. The spacedBy centring keeps short text and its dividers grouped in the
        // middle.
        Text(pack.str("scene"), Modifier.weight(1f, fill = false), color = Color(0xFF89929B),
          fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
        HorizontalDivider(Modifier.width(20.dp), color = Color(0xFFE0E4E9))
      }
    }
  }
}
