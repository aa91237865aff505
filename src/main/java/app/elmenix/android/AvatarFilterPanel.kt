/*
 * Shows a row of five age filter tabs whose selected key is read from ageState and written back to
 * it on selection, with the tabs given the inverse of savingState.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AvatarFilterPanel(
    private val model: AppModel,
    private val ageState: MutableState<String>,
    private val savingState: MutableState<Boolean>
) {

  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    with(scope) {
      // The setter lambda is remembered so every recomposition passes the same callback instance.
      AvatarFilterTabs(
          listOf(
              "" to model.tr("\u5168\u90e8\u5e74\u9f84", "All ages"),
              "child" to model.tr("\u513f\u7ae5", "Children"),
              "teen" to model.tr("\u9752\u5c11\u5e74", "Teenagers"),
              "adult" to model.tr("\u6210\u5e74\u4eba", "Adults"),
              "senior" to model.tr("\u957f\u8005", "Older adults"),
          ),
          ageState.value,
          !savingState.value,
          true,
          remember { { age: String -> ageState.value = age } }
      )
    }
  }

}
