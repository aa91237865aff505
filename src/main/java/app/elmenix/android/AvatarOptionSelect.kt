/*
 * Click action that stores the option's id value, read from its JSON, as the selected state.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class AvatarOptionSelect(
    private val json: JSONObject,
    private val selectedState: MutableState<String>
) : () -> Unit {

  override fun invoke() {
    selectedState.value = json.str("id")
  }

}
