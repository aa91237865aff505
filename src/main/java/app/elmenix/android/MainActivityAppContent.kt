/*
 * Picks the screen for one state of the tab transition and connects each screen's callbacks to
 * state holders shared with the caller. Callbacks do not navigate themselves: they store a
 * selected theme, unit or lesson, set the tab or the assessment flag, or write a destination
 * string. In the profile branch, the "profileLesson" destination both pushes the profile aside and
 * slides the lesson overlay in, and a single flag derived from it keeps the two in step.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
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
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Content of the tab transition: the home screen for tab 0, the catalog for tabs 1 and 2,
 * and the profile with a sliding lesson overlay for any other tab.
 */
internal class MainActivityAppContent(
    private val model: AppModel,
    private val tab: MutableIntState,
    private val theme: MutableState<JSONObject?>,
    private val destination: MutableState<String>,
    private val selectedUnit: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val assessment: MutableState<Boolean>,
    private val selectedLesson: MutableState<JSONObject?>,
) {
    /**
     * Declared as an operator extension on AnimatedContentScope, so an instance can be called with
     * the target state from inside that scope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(state: Int) {
        when (state) {
            // The first callback sets the tab to 1, which moves this same when to the catalog
            // branch.
            0 -> Home(model, { tab.intValue = 1 }, { selected -> theme.value = selected; destination.value = "themes" },
                { destination.value = "collections" })
            // Tabs 1 and 2 share one Catalog and differ only in the flag passed to it, which is
            // true only when state is 2.
            1,
            2,
            -> Catalog(model,
                state == 2,
                { unit -> selectedUnit.value = unit; destination.value = "unit" }, )
            else -> Box(Modifier.fillMaxSize(), Alignment.TopStart, ) {
                // Because this is derived from destination, writing any other destination, such as
                // "progress", closes the overlay and returns the shift to 0.
                val lessonOpen = destination.value == "profileLesson"
                // Shifts the profile partly to the left while the lesson overlay slides in.
                val profileShift = animateFloatAsState(
                    targetValue = if (lessonOpen) -0.22f else 0f,
                    animationSpec = tween(
                        durationMillis = 320,
                        delayMillis = 0,
                    ),
                    label = "profile parallax",
                )

                // With a width of 1000 px and a shift of -0.22, the profile is drawn 220 px to the
                // left. The empty semantics block hides the profile from accessibility services
                // while the lesson is open.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationX = size.width * profileShift.value }
                        .then(if (lessonOpen) Modifier.clearAndSetSemantics { } else Modifier), Alignment.TopStart, ) {
                    // Sign-out runs as a coroutine in the given scope, so the click handler
                    // returns without waiting for it.
                    Profile(model,
                        { assessment.value = true },
                        { scope.launch { profileSignOut(model) } },
                        { lesson -> selectedLesson.value = lesson; destination.value = "profileLesson" },
                        assessment.value,
                        { destination.value = "progress" })
                }

                // Drawn after the profile in the same Box, so it sits on top. The offset lambdas
                // return the full width, so the overlay enters from and leaves to the right edge.
                // Entry takes 320 ms, the same as the profile shift.
                AnimatedVisibility(
                    visible = lessonOpen,
                    enter = slideInHorizontally(
                        animationSpec = tween(320, easing = CubicBezierEasing(0.22f, 0.80f, 0.25f, 1f)),
                    ) { it },
                    exit = slideOutHorizontally(
                        animationSpec = tween(300, easing = CubicBezierEasing(0.22f, 0.80f, 0.25f, 1f)),
                    ) { it },

                ) {
                    // Receives the same lesson and destination holders that the profile's lesson
                    // callback writes.
                    profileVisibilityContent(model, selectedLesson, destination)
                }
            }

        }
    }
}
