package app.elmenix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// One cabinet cell: a fixed-size collectible that selects its item when clicked.
internal fun cabinetItemContent(
    items: List<JSONObject>,
    m: AppModel,
    select: (JSONObject) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Collectible(
        m,
        item,
        Modifier.size(155.dp, 225.dp).clickable { select(item) },
        true
    )
}
