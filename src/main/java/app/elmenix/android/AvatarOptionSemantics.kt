/*
 * Sets accessibility semantics for one avatar option: the content description comes from the JSON
 * name field and the selected flag from isSelected, fixed at construction.
 */
package app.elmenix.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import org.json.JSONObject

class AvatarOptionSemantics(private val json: JSONObject, private val isSelected: Boolean) :
    (SemanticsPropertyReceiver) -> Unit {

  override fun invoke(scope: SemanticsPropertyReceiver) {
    with(scope) {
      contentDescription = json.str("name")
      selected = isSelected
    }
  }

}
