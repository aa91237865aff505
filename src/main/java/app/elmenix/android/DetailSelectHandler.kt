/*
 * Stores each item it receives into the shared Compose state, replacing the previous one.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DetailSelectHandler(private val detail: MutableState<JSONObject?>) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        detail.value = it
    }
}
