/*
 * Wraps Footer for the given model so it can serve as lazy list item content.
 */
package app.elmenix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HomeFooterItem(private val model: AppModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Footer(model)
    }
}
