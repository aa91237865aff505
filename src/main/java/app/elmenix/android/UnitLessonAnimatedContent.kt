/*
 * Builds the content lambda for an AnimatedVisibilityScope that shows one lesson. The lambda wraps
 * UnitLessonBox in a BoxWithConstraints sized to the full available width.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

import org.json.JSONObject

// Animated body of a lesson row: the lesson content laid out over the full width.
internal fun unitLessonAnimatedContent(
    open: (JSONObject, String, List<JSONObject>) -> Unit,
    lesson: JSONObject,
    lessons: MutableState<List<JSONObject>>,
    progress: SnapshotStateMap<Int, JSONObject>,
    id: Int,
    m: AppModel
): @Composable AnimatedVisibilityScope.() -> Unit = {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // All six arguments are passed on in the order received. The lambda captures references to
        // the caller's lessons state and progress map, not copies.
        UnitLessonBox(open, lesson, lessons, progress, id, m)
    }
}
