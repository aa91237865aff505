/*
 * Small helpers read and write the Compose state behind a course catalog screen and a unit page,
 * and add one draw routine and one selection toggle. Each setter replaces a state's value
 * outright, so composables that read that state recompose. The list of completed elements drives
 * the connector drawing: each element draws a dashed curve down toward the next one unless it is
 * the last completed entry. The toggle uses the plain int-state setter to store either the tapped
 * element's id or -1.
 */
package app.elmenix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

private fun setSearch(search: MutableState<String>, v: String) { search.value = v }

private fun updateSearch(search: MutableState<String>, v: String) { search.value = v }

/**
 * The whole list is swapped in, so observers see the change only through this assignment and not
 * through edits to a list they already hold.
 */
private fun setFilteredSorted(filteredSorted: MutableState<List<JSONObject>>, v: List<JSONObject>) {
    filteredSorted.value = v
}

private fun setFilteredSkills(filteredSkills: MutableState<List<String>>, v: List<String>) {
    filteredSkills.value = v
}

private fun setFilteredSkill(filteredSkill: MutableState<String>, v: String) { filteredSkill.value = v }

/**
 * Int states are written through intValue, which avoids boxing the number.
 */
private fun setFilteredMin(filteredMin: MutableIntState, v: Int) { filteredMin.intValue = v }

private fun setFilteredHours(filteredHours: MutableIntState, v: Int) { filteredHours.intValue = v }

private fun setFilteredCategories(filteredCategories: MutableState<List<String>>, v: List<String>) {
    filteredCategories.value = v
}

private fun setFilteredFormat(filteredFormat: MutableIntState, v: Int) { filteredFormat.intValue = v }

private fun completedElementsOf(completedElements: MutableState<List<JSONObject>>): List<JSONObject> {
    return completedElements.value
}

private fun setCompletedElements(completedElements: MutableState<List<JSONObject>>, v: List<JSONObject>) {
    completedElements.value = v
}

private fun selectedElementIdOf(selectedElementId: MutableState<String?>): String? { return selectedElementId.value }

private fun setSelectedElementId(selectedElementId: MutableState<String?>, v: String?) { selectedElementId.value = v }

private fun quizAttemptTokenOf(quizAttemptToken: MutableIntState) = quizAttemptToken.intValue

private fun setQuizAttemptToken(quizAttemptToken: MutableIntState, v: Int) { quizAttemptToken.intValue = v }

private fun quizInProgressOf(quizInProgress: MutableIntState) = quizInProgress.intValue

private fun setIntState(state: MutableIntState, v: Int) { state.intValue = v }

private fun showCompleteDialogOf(showCompleteDialog: MutableState<Boolean>): Boolean {
    return showCompleteDialog.value
}

private fun setShowCompleteDialog(showCompleteDialog: MutableState<Boolean>, v: Boolean) {
    showCompleteDialog.value = v
}

private fun dashOffsetOf(dashOffset: State<Float>): Float {
    return dashOffset.value
}

// Draws the dashed connector below an element unless it is the last completed one.
private fun drawConnector(
    elementId: Int,
    completedElements: MutableState<List<JSONObject>>,
    scope: DrawScope,
) {
    val last = completedElementsOf(completedElements).lastOrNull()
    // An empty completed list gives null, so every element draws its connector. optInt yields 0
    // when the last entry has no "id", and then only an element whose id is 0 skips the line.
    if (last == null || elementId != last.optInt("id")) {
        with(scope) {
            val cx = Dp(19f).toPx()
            val top = Dp(43f).toPx()
            // The curve runs 16dp past the element's own height so it reaches into the gap before
            // the next element.
            val height = size.height + Dp(16f).toPx()
            val track = Path()
            track.moveTo(cx, top)
            // Control points swing 25.33dp left, then right, making an S-shape. For example, at
            // density 1 with a height of 100px, the span is 116px: it starts at y=43, the controls
            // sit near y=75.5 and y=118.4, and it ends at y=159.
            track.cubicTo(
                cx - Dp(25.33f).toPx(), top + height * 0.28f,
                cx + Dp(25.33f).toPx(), top + height * 0.65f,
                cx, top + height,
            )
            // The dash pattern is 5dp drawn and then 7dp skipped, repeating every 12dp with
            // rounded ends.
            drawPath(
                track,
                color = Color(0xFFB5DAF2),
                style = Stroke(
                    width = Dp(2f).toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(Dp(5f).toPx(), Dp(7f).toPx()),
                    ),
                ),
            )
        }
    }
}

private fun toggleSelectedElement(
    active: Boolean,
    elementId: Int,
    selectedElementId: MutableIntState,
) {
    // Tapping the active element stores -1, which clears the selection, while tapping any other
    // element selects its id. setIntState only writes intValue, so here it updates
    // selectedElementId.
    setIntState(selectedElementId, if (active) -1 else elementId)
}
