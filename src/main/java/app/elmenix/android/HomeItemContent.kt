package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class HomeItemContent(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val detail: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The card of the last theme closes the list with rounded bottom corners.
        val isLast = item.str("id") == model.themes.lastOrNull()?.str("id")
        // Keyed on isLast, so the draw lambda keeps one instance across recompositions until the
        // flag changes.
        val drawEdge = remember(isLast) { DrawTabEdge(isLast) }
        // Background comes before padding, so fill and border span the full width and only the
        // content is inset. The 22dp bottom radius must equal the corner DrawTabEdge draws.
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Color(0xFFFFFBF3),
                    RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp,
                        bottomEnd = if (isLast) 22.dp else 0.dp,
                        bottomStart = if (isLast) 22.dp else 0.dp),
                )
                .drawBehind(drawEdge)
                .padding(horizontal = 14.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered so Cabinet gets the same callback instance on every recomposition.
            val onSelect = remember { DetailSelectHandler(detail) }
            Cabinet(model, item, onSelect)
        }
    }
}

/** One theme's cabinet in the home list; a tapped item is handed to select. */
@Composable
internal fun LazyItemScope.CabinetRow(theme: JSONObject, model: AppModel, select: (JSONObject) -> Unit) {
    // HomeItemContent stores the tapped item in this state; it is passed on once and cleared.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    detail.value?.let { picked -> SideEffect { detail.value = null; select(picked) } }
    HomeItemContent(listOf(theme), model, detail)(this, 0)
}
