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

/** Vocabulary lesson rendered through the shared player */
@Composable
fun MainActivityVocabularyContent(
    animatedVisibilityScope: AnimatedVisibilityScope,
    model: AppModel,
    selectedLesson: MutableState<JSONObject?>,
    destination: MutableState<String>,
) {
    // App leaves system back on the lesson views to the lesson; this is that handler, taking the
    // same step as the page's back button. It is off while the overlay slides out.
    BackHandler(destination.value.isNotEmpty()) { destination.value = "" }
    Box(Modifier.fillMaxSize().background(Colors.bg), contentAlignment = Alignment.TopStart) {
        // Throws if no lesson is selected.
        val lesson = selectedLesson.value!!
        // Keyed on id alone, because the module is always "vocabulary".
        key(lesson.optInt("id")) {
            // The lesson is its own only sibling. Back clears destination directly instead of
            // calling appBack.
            LessonPage(model, lesson, "vocabulary", listOf(lesson),
                { selectedLesson.value = it },
                { destination.value = "" })
        }
    }
}
