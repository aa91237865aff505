/*
 * Shows a level-assessment questionnaire in a modal bottom sheet, backed by a JSON state object
 * that `m.placement` caches and loads per user. Every server request goes through the local
 * `load`, which swaps in the whole state the server returns. The screen then works out from that
 * state which branch to draw: a loading or retry view, a start screen with the current level, or
 * the current question. The `busy` flag is shared by every control, so only one request runs at a
 * time and closing is blocked while it does. `AssessmentButton` draws the pressable buttons with a
 * fixed base shadow behind a face that slides down when pressed.
 */
package app.elmenix.android

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Works in one of two modes: a cached snapshot is shown at once and then refreshed quietly, or the
 * first load runs visibly with a retry on failure. `back` is called to leave. Only question
 * position and the chosen option are kept locally; answers count as saved only once the server's
 * state lists them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Assessment(m: AppModel, back: () -> Unit) {
    // Scoped to the current user; starts from the cached snapshot.
    val uid = m.user?.str("id") ?: ""
    // Keyed on `uid`, so a change of user re-reads that user's cache. Null means nothing cached or
    // loaded yet. `uid` is empty when there is no user.
    var data by remember(uid) { mutableStateOf(m.placement.cached(uid)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by `load`. It disables every choice, button and the sheet's dismissal while a
    // request is in flight.
    var busy by remember { mutableStateOf(false) }
    // Position in the current questions list. It is always set through `show`, which clamps it.
    var index by remember { mutableIntStateOf(0) }
    // Index of the highlighted choice in the current question, or -1 for none. Tapping a choice
    // changes only this value; nothing is sent until Save and continue.
    var selected by remember { mutableIntStateOf(-1) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // Loads the attempt state; returns true on success. Ignored while another request is running.
    suspend fun load(method: String = "GET", body: JSONObject? = null): Boolean {
        if (busy) return false
        busy = true
        error = null
        return try {
            // The server's response replaces the whole state, so progress, answers and the active
            // attempt all come from it after every request.
            data = m.placement.load(uid, method, body)
            true
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing up as an error message.
            if (e is CancellationException) throw e
            error = e.message
            false
        } finally {
            // Clears the flag after success, failure and cancellation alike, so the controls never
            // stay disabled.
            busy = false
        }
    }

    fun show(i: Int) {
        val questions = data?.objects("questions") ?: emptyList()
        // Clamps into range. With 5 questions, show(7) gives 4 and show(-1) gives 0. With none,
        // lastIndex is -1, so the range is 0..0 and the result is 0.
        val next = i.coerceIn(0, maxOf(0, questions.lastIndex))
        val question = questions.getOrNull(next)
        val answers = data?.optJSONObject("profile")?.optJSONObject("active")?.optJSONObject("answers")
        index = next
        // Restores the server's saved answer for this question, or -1 when it has none. Moving to
        // another question therefore drops any unsaved pick.
        selected = question?.str("id")?.let { answers?.optInt(it, -1) } ?: -1
    }

    // Opens on the first unanswered question, or the last one when all are answered.
    fun resume() {
        val qs = data?.objects("questions") ?: emptyList()
        val answers = data?.optJSONObject("profile")?.optJSONObject("active")?.optJSONObject("answers")
        // A question counts as unanswered when its id is not a key in the saved answers. With no
        // answers object at all, this picks question 0.
        val next = qs.indexOfFirst { answers?.has(it.str("id")) != true }
        // With an empty list, lastIndex is -1, and `show` clamps it to 0.
        show(if (next >= 0) next else qs.lastIndex)
    }

    LaunchedEffect(uid) {
        // No cache: load with the visible busy state and error message. Cached: it is already
        // on screen, so re-sync silently in the background.
        if (data == null) {
            // Only moves to a question once data exists. On failure `data` stays null, and the
            // retry button below is shown.
            if (load()) {
                resume()
            }
        } else {
            // Places the cached position on screen first, so the background fetch cannot delay the
            // first frame.
            resume()
            try {
                // Calls the repository directly, not through `load`. Because of this, `busy` is
                // not set, the controls stay usable and no error text can appear.
                val fresh = m.placement.load(uid)
                // If a user-started request is running, the fresh copy is dropped so that it
                // cannot overwrite that request's result.
                if (!busy) {
                    data = fresh
                    // Re-reads the saved answer only when the user has not picked a choice, so a
                    // pending choice survives the refresh.
                    if (selected < 0) show(index)
                }
            } catch (e: Exception) {
                // Background refresh errors are ignored; the cached state stays on screen.
                if (e is CancellationException) throw e
            }
        }
    }
    // Snapshot read once per composition. `attempt` is the profile's `active` object, and its
    // absence means there is no running attempt.
    val state = data
    val attempt = state?.optJSONObject("profile")?.optJSONObject("active")
    val profile = state?.optJSONObject("profile")
    val qs = state?.objects("questions") ?: emptyList()
    val q = qs.getOrNull(index)
    // Refusing state changes while busy stops the user from swiping the sheet away in the middle
    // of a request.
    val assessmentSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !busy },
    )

    ModalBottomSheet(
        onDismissRequest = { if (!busy) back() },
        sheetState = assessmentSheetState,
        containerColor = Color.White,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The column fills 94% of the screen. The Box lets the close button sit on top of the
        // column rather than inside its flow.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.94f)) {
            Column(Modifier.fillMaxSize()) {
                // `weight(1f)` gives the scrolling area whatever height the pinned footer leaves
                // free.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // Title row; the spacer leaves room for the close button on top of it.
                    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(m.text("Level assessment"), color = Colors.ink, fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Spacer(Modifier.size(44.dp))
                    }
                    // Holds the last failed request's message. The next `load` clears it when it
                    // starts.
                    error?.let { Text(it, color = Color(0xFFBB3A45), fontSize = 14.sp) }
                    when {
                        // Branches are checked in order. First, no state at all: a skeleton while
                        // the first load runs, otherwise a retry that also repositions on success.
                        state == null -> if (busy) {
                            Skeleton()
                        } else {
                            // Failed first load: offer a retry.
                            AssessmentButton(
                                text = m.text("Retry"),
                                onClick = { scope.launch { if (load()) resume() } },
                                modifier = Modifier.fillMaxWidth(),
                                fill = true,
                            )
                        }
                        // State but no active attempt: the profile's level, if not empty, and a
                        // start button. The start request is a POST with no body, and on success
                        // it jumps to question 0.
                        attempt == null -> {
                            profile?.str("level")?.takeIf(String::isNotEmpty)?.let { Text(it, color = Colors.blue, fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold) }
                            AssessmentButton(
                                text = m.tr("开始测评", "Start assessment"),
                                onClick = { scope.launch { if (load("POST")) show(0) } },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                fill = true,
                            )
                        }
                        q != null -> {
                            // Counts the answers the server has stored, not the local selection.
                            // For example, with 3 saved out of 12 the label reads "Saved 3 / 12".
                            val answeredCount = attempt.optJSONObject("answers")?.length() ?: 0
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Position (index + 1) and saved count can differ: after going
                                    // back with Previous, "2 / 12" can sit beside "Saved 5 / 12".
                                    Text("${index + 1} / ${qs.size}", color = Color(0xFF7A94AE), fontSize = 13.sp, lineHeight = 17.sp)
                                    Text("${m.text("Saved")} $answeredCount / ${qs.size}", color = Color(0xFF7A94AE), fontSize = 13.sp, lineHeight = 17.sp)
                                }
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(7.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFECF4FA)),
                                ) {
                                    // The bar fills in proportion to saved answers: 3 of 12 gives
                                    // 0.25 of the width. `maxOf(1, …)` keeps the divisor from ever
                                    // being zero.
                                    Box(
                                        Modifier
                                            .fillMaxWidth(answeredCount.toFloat() / maxOf(1, qs.size))
                                            .fillMaxHeight()
                                            .background(Color(0xFF27A7EB), CircleShape),
                                    )
                                }
                            }
                            Text(
                                q.str("prompt"),
                                color = Colors.ink,
                                fontSize = 20.sp,
                                lineHeight = 31.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Nunito,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                q.optJSONArray("choices")?.let { choices ->
                                    for (i in 0 until choices.length()) {
                                        // Highlighting follows the local selection, so it changes
                                        // before anything is saved.
                                        val active = selected == i
                                        val bg by animateColorAsState(if (active) Color(0xFFEAF7FF) else Color.White, tween(180), label = "assessment choice")
                                        val border by animateColorAsState(if (active) Colors.blue else Color(0xFFDEEBF4), tween(180), label = "assessment choice border")
                                        // Each choice keeps its own remembered interaction source,
                                        // at its position in the loop.
                                        val choiceInteraction = remember { MutableInteractionSource() }
                                        // The whole row is the radio target. It carries no ripple
                                        // and is disabled while a request runs.
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 58.dp)
                                                .clip(RoundedCornerShape(16.dp))
                                                .background(bg)
                                                .border(1.dp, border, RoundedCornerShape(16.dp))
                                                .selectable(active, choiceInteraction, null, enabled = !busy, role = Role.RadioButton, onClick = { selected = i })
                                                .padding(horizontal = 18.dp, vertical = 17.dp),
                                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Box(Modifier.size(21.dp).border(1.5.dp, if (active) Colors.blue else Color(0xFFC9DCE9), CircleShape), contentAlignment = Alignment.Center) {
                                                if (active) Box(Modifier.size(11.dp).background(Colors.blue, CircleShape))
                                            }
                                            Text(choices.getString(i), color = Color(0xFF365570), fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Nunito)
                                        }
                                    }
                                }
                            }
                            // Shown only once the server reports every question answered. Until
                            // then the footer's save flow is the only way forward.
                            if (answeredCount == qs.size) {
                                // Final submit: no trailing icon.
                                AssessmentButton(
                                    text = m.text("See result"),
                                    onClick = {
                                        scope.launch {
                                            // The finishing POST sends the attempt id. Whatever
                                            // state comes back replaces `data`, and the `when`
                                            // above redraws from it; a failure shows in the error
                                            // text.
                                            load("POST", JSONObject().put("attempt", attempt.str("id")).put("finish", true))
                                        }
                                    },
                                    showProgress = false,
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                    fill = true,
                                )
                            }
                        }
                    }
                }
                // Pinned footer: Previous + save-and-continue stay reachable no matter
                // how long the question and its choices are.
                if (attempt != null && q != null) {
                    // Sits outside the scrolling column, so it stays at the bottom of the sheet.
                    // It appears only when a question from an active attempt is showing.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(horizontal = 20.dp)
                            .padding(top = 18.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Moves back one question without any request. The earlier question's
                            // saved answer is restored, and an unsaved pick on the current one is
                            // dropped.
                            AssessmentButton(
                                text = m.text("Previous"),
                                onClick = { show(index - 1) },
                                light = true,
                                enabled = !busy && index > 0,
                            )
                            Spacer(Modifier.width(12.dp))
                            AssessmentButton(
                                text = m.text("Save and continue"),
                                onClick = {
                                    scope.launch {
                                        // `answer` is the zero-based index of the chosen option
                                        // within the question's `choices` array.
                                        val body = JSONObject()
                                            .put("attempt", attempt.str("id"))
                                            .put("question", q.str("id"))
                                            .put("answer", selected)
                                        // Advances only after the save succeeds. On the last
                                        // question, `show` clamps the index, so the user stays
                                        // there with the saved answer selected.
                                        if (load("POST", body)) show(index + 1)
                                    }
                                },
                                showProgress = true,
                                enabled = !busy && selected >= 0,
                                inProgress = busy,
                            )
                        }
                        // Calls `back` directly with no request. Answers already posted stay in
                        // the server state; the current unsaved pick is not sent.
                        Text(
                            m.text("Continue later · Saved answers will be kept"),
                            color = Color(0xFF7896AE),
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .clickable(remember { MutableInteractionSource() }, null, enabled = !busy, onClick = back),
                        )
                    }
                }
            }
            // Placed at the top-end of the sheet, over the 44dp spacer the title row leaves free.
            // It is dimmed and ignores taps while busy.
            CloseButton(
                onClick = { if (!busy) back() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 20.dp)
                    .alpha(if (busy) 0.55f else 1f),
            )
        }
    }
}

/**
 * Pressable button with a dark (default) or `light` style. With `showProgress`, a trailing arrow
 * is drawn, or a spinner while `inProgress`. `fill` stretches it to full width.
 */
@Composable
private fun AssessmentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    light: Boolean = false,
    enabled: Boolean = true,
    showProgress: Boolean = false,
    inProgress: Boolean = false,
    fill: Boolean = false,
) {
    // Tactile press: the face moves down over a hard base shadow drawn behind it.
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source drives both the click and this pressed state, so the press
    // animation follows real touches only.
    val pressed by interactionSource.collectIsPressedAsState()
    // The face sinks 3dp onto a base drawn 4dp lower, so 1dp of base still shows while it is
    // pressed.
    val pressOffset by animateDpAsState(
        targetValue = if (pressed) 3.dp else 0.dp,
        animationSpec = tween(160),
        label = "assessment button press",
    )
    // The bottom padding keeps room for the base drawn below the face. Disabled buttons are dimmed
    // and, because `clickable` is disabled, cannot be pressed.
    Box(modifier.padding(bottom = 4.dp).alpha(if (enabled) 1f else 0.55f)) {
        // Without `fill`, the button wraps its content and grows only to the 44dp minimum height.
        Row(
            (if (fill) Modifier.fillMaxWidth() else Modifier)
                .drawBehind {
                    // Drawn before offset and clip, so the base stays put while the face moves, is
                    // not clipped to the rounded face and shows below it. When disabled, it sits
                    // only 2dp below, giving a thinner edge.
                    drawRoundRect(
                        color = if (light) Color(0xFFB9CFDF) else Color(0xFF087FC0),
                        topLeft = Offset(0f, (if (enabled) 4.dp else 2.dp).toPx()),
                        size = size,
                        cornerRadius = CornerRadius(14.dp.toPx()),
                    )
                }
                .offset(y = pressOffset)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.verticalGradient(
                        if (light) listOf(Color.White, Color(0xFFF3F8FC))
                        else listOf(Color(0xFF159CF3), Color(0xFF159CF3)),
                    ),
                )
                .border(1.dp, if (light) Color(0xFFD4E5F1) else Color.Transparent, RoundedCornerShape(14.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                color = if (light) Color(0xFF172D4E) else Color.White,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The trailing slot is drawn only when requested. "See result" turns it off even
            // though that screen is busy during its request.
            if (showProgress) {
                if (inProgress) {
                    // White is used here to match the dark face's white text.
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.Outlined.ArrowForward,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(17.dp),
                    )
                }
            }
        }
    }
}
