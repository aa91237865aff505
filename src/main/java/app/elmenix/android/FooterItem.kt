package app.elmenix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy-list item that shows the Footer. */
class FooterItem(private val model: AppModel) {
  @Composable
  fun LazyItemScope.Content() {
    // Footer gets only the model and does not use the item scope.
    Footer(model)
  }
}
