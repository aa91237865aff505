/*
 * Chooses the screen for the given page string and connects each screen's callbacks to shared
 * mutable state holders. Screens navigate by writing destination: an empty string goes back to the
 * tabbed content, "lesson" places the lesson view over the unit page, and "themes" opens the theme
 * picker. In the unit case the unit page stays composed underneath while the lesson slides in from
 * the right and the unit page shifts left. Any other page value falls through to the tabbed
 * content, which cross-fades when the tab index changes.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun AnimatedContentScope.AppPageContent(
    model: AppModel,
    theme: MutableState<JSONObject?>,
    destination: MutableState<String>,
    tab: MutableIntState,
    selectedUnit: MutableState<JSONObject?>,
    siblings: MutableState<List<JSONObject>>,
    selectedLesson: MutableState<JSONObject?>,
    module: MutableState<String>,
    scope: CoroutineScope,
    assessment: MutableState<Boolean>,
    page: String,
) {
    when (page) {
        "unit" -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The lesson is a layer over the unit page rather than a separate page, so both stay
            // composed while destination is "lesson".
            val isLesson = destination.value == "lesson"
            val spec = tween<Float>(320, easing = CubicBezierEasing(.22f, .8f, .25f, 1f))
            // The target is a fraction of the width, so on a 1000px-wide box the unit page moves
            // 220px left, and it eases back to 0 over the same 320 ms curve.
            val parallax = animateFloatAsState(if (isLesson) -.22f else 0f, spec, label = "unit parallax")
            // While the lesson covers the unit page, its semantics are cleared so accessibility
            // services skip the hidden content.
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer { translationX = size.width * parallax.value }
                    .then(
                        if (isLesson) Modifier.clearAndSetSemantics { } else Modifier
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // selectedUnit must be set before this page is shown, or the !! throws.
                UnitPage(model, selectedUnit.value!!, { destination.value = "" }, !isLesson) { lesson, kind, all ->
                    siblings.value = all
                    selectedLesson.value = lesson
                    module.value = kind
                    destination.value = "lesson"
                }
            }
            // The offset lambda returns the full width, so the lesson enters from the right edge
            // and leaves through it, with the exit 20 ms shorter than the entry.
            AnimatedVisibility(
                isLesson,
                enter = slideInHorizontally(tween(320, easing = CubicBezierEasing(.22f, .8f, .25f, 1f))) { it },
                exit = slideOutHorizontally(tween(300, easing = CubicBezierEasing(.22f, .8f, .25f, 1f))) { it },
            ) {
                MainActivityLessonContent(this, model, selectedLesson, module, siblings, destination)
            }
        }
        "progress" -> ProgressPage(model) { destination.value = "" }
        "themes" -> ThemePicker(
            model,
            theme.value,
            { destination.value = "" },
            { theme.value = it },
            { tab.intValue = 0; destination.value = "" },
        )
        "collections" -> CollectionsPage(model, { destination.value = "" }) {
            // Choosing a collection preselects it as the theme, then opens the theme picker with
            // it.
            theme.value = it
            destination.value = "themes"
        }
        else -> AnimatedContent(
            tab.intValue,
            Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(tween(200, easing = CubicBezierEasing(.2f, 0f, .2f, 1f))) togetherWith
                    fadeOut(tween(160))
            },
            label = "tab page transition",
        ) {
            // The returned content is invoked with this AnimatedContent scope and the target tab
            // index, so each animated slot renders its own tab.
            MainActivityAppContent(model, tab, theme, destination, selectedUnit, scope, assessment, selectedLesson)
                .run { this@AnimatedContent.invoke(it) }
        }
    }
}
