package app.elmenix.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** Lesson player for the selected lesson, with its module and sibling list.
 *  Keyed on id+module so opening another lesson resets its state. */
@Composable
fun MainActivityLessonContent(
    animatedVisibilityScope: AnimatedVisibilityScope,
    model: AppModel,
    selectedLesson: MutableState<JSONObject?>,
    module: MutableState<String>,
    siblings: MutableState<List<JSONObject>>,
    destination: MutableState<String>,
) {
    // App leaves system back on the lesson views to the lesson; this is that handler, taking the
    // same step as the page's back button. It is off while the panel slides out.
    BackHandler(destination.value == "lesson") { destination.appBack() }
    Box(Modifier.fillMaxSize().background(Colors.bg), contentAlignment = Alignment.TopStart) {
        // Shown only while a lesson is selected; a null selectedLesson throws here.
        val lesson = selectedLesson.value!!
        // Keying on both id and module resets LessonPage state when either changes, including the
        // same id reached under another module.
        key(lesson.optInt("id"), module.value) {
            // Picking a sibling replaces selectedLesson, which changes the key and starts fresh
            // state.
            LessonPage(model, lesson, module.value, siblings.value,
                { selectedLesson.value = it },
                { destination.appBack() })
        }
    }
}

/** One step back, as App's handleBack does it: a lesson returns to its unit, any other page to the tabs. */
fun MutableState<String>.appBack() {
    value = if (value == "lesson") "unit" else ""
}
