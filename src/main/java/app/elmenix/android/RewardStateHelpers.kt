/*
 * Holds thin readers and writers over Compose state holders that callers own and pass in, so each
 * write shows up wherever that holder is read. It also eases four pose values through a fixed
 * keyframe table by progress. It finds the theme whose items include a given item by id, and
 * starts the collections page load on a caller's coroutine scope. None of these functions keeps
 * state of its own.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state readers and writers used by the reward screens, the preview pose interpolation,
// and the helper that finds a theme containing a given item.

private fun readBoolState(state: MutableState<Boolean>): Boolean {
    // Reading value inside a composable makes that composable recompose when the holder changes.
    return state.value
}

private fun setBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readObjectState(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun readBoolFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBoolFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String?>): String? {
    return state.value
}

private fun launchCollectionsPageJob(scope: CoroutineScope, model: AppModel, item: JSONObject, pageState: MutableState<JSONObject?>, loadingState: MutableState<Boolean>, pageErrorState: MutableState<String?>) {
    // The launched job is not returned, so it stops only when the scope itself is cancelled.
    scope.launch { collectionsPageJob(model, item, pageState, loadingState, pageErrorState) }
}

// Clears the selected item, then hands the theme whose items contain it (if any) to the callback.
private fun selectCollectionsTheme(model: AppModel, refresh: (JSONObject) -> Unit, tabState: MutableState<JSONObject?>, item: JSONObject) {
    // The tab is cleared even when no owning theme turns up.
    setCollectionsTab(tabState, null)
    // Items are matched by their id strings, and if several themes hold the item, the first one in
    // list order wins.
    val owner = model.themes.firstOrNull { theme -> objects(theme, "items").any { entry -> str(entry, "id") == str(item, "id") } }
    owner?.let(refresh)
}

internal fun previewPose(progress: Float): FloatArray {
    // Each keyframe: time, then the four pose values eased toward the next keyframe.
    val frames = arrayOf(
        floatArrayOf(0f, 0f, 0f, 1f, 1f),
        floatArrayOf(0.48f, 0f, 0f, 1f, 1f),
        floatArrayOf(0.55f, -1f, -6f, 1.025f, 1.025f),
        floatArrayOf(0.62f, -1f, -6f, 1.025f, 1.025f),
        floatArrayOf(0.69f, -2f, 5f, 1.04f, 1.04f),
        floatArrayOf(0.74f, 1f, 0f, 1.035f, 0.97f),
        floatArrayOf(0.79f, -5f, -2f, 1.02f, 1.035f),
        floatArrayOf(0.84f, 1f, 1f, 1.03f, 0.98f),
        floatArrayOf(0.9f, 0f, 0f, 1f, 1f),
        floatArrayOf(1f, 0f, 0f, 1f, 1f),
    )
    // Progress 0 matches frame 0, and progress above 1 matches none and gives minus one; coercing
    // to 1 puts both on the first segment so the previous index is never out of range.
    val nextIndex = frames.indexOfFirst { frame -> frame[0] >= progress }.coerceAtLeast(1)
    val previous = frames[nextIndex - 1]
    val next = frames[nextIndex]
    // For progress 0.5, previous is 0.48 and next is 0.55, so the fraction is 0.02/0.07≈0.286 and
    // local≈(1−cos 0.898)/2≈0.188.
    val local = ((1.0 - cos(PI * (progress - previous[0]) / (next[0] - previous[0]))) / 2.0).toFloat()
    // With local 0.188, the first pose value is 0+(−1−0)×0.188≈−0.19 and the third is
    // 1+0.025×0.188≈1.005.
    return FloatArray(4) { index -> previous[index + 1] + (next[index + 1] - previous[index + 1]) * local }
}

private fun setHomeString(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setHomeObject(setter: MutableState<JSONObject?>, value: JSONObject?) {
    setter.value = value
}

private fun readCollectibleFloat(state: State<Float>): Float {
    return state.value
}

private fun readCollectibleScale(state: State<Float>): Float {
    return state.value
}

private fun setRedeemText(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setRedeemCode(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setThemeName(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setMachineText(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setMachineObject(setter: MutableState<JSONObject?>, value: JSONObject?) {
    setter.value = value
}

/**
 * Unlike its neighbours it is internal, so other files of the module can set the machine item
 * through it.
 */
internal fun setMachineItem(setter: MutableState<JSONObject?>, value: JSONObject?) {
    setter.value = value
}

private fun setMachineName(setter: MutableState<String?>, value: String?) {
    setter.value = value
}

private fun setCollectionsTab(setter: MutableState<JSONObject?>, value: JSONObject?) {
    setter.value = value
}

private fun setCollectionsRarity(setter: MutableState<String?>, value: String?) {
    setter.value = value
}
