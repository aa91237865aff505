package app.elmenix.android

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

internal class CatalogScrollDisposable(
    private val m: AppModel,
    private val cacheKey: String,
    private val scroll: ScrollState
) : DisposableEffectResult {

    // Keeps the catalog scroll position for this key when the screen goes away.
    override fun dispose() {
        // Overwrites any earlier pixel offset stored under the same cacheKey in the model.
        m.catalogScroll[cacheKey] = scroll.value
    }
}
