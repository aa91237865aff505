/*
 * Shows the learning progress page: study time against the daily and weekly goals, the total time,
 * and a form for changing both goals in minutes. A LaunchedEffect keyed on a retry counter runs
 * loadProgress, which shares the data, daily, weekly and error states with saveGoalsAndLoad behind
 * the Save button. Until data arrives, the page shows a spinner, or only the error notice once
 * error is set. ProgressLine turns seconds into whole minutes and a bar, and GoalField keeps each
 * goal to four digits.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The "progress" page: today's, this week's and total study time, and the daily and weekly goals. */
@Composable
fun ProgressPage(model: AppModel, back: () -> Unit) {
    // Null until progress loads; the card with today's, the week's and the total time is drawn
    // only once it is set.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // Minutes, as typed; they take the stored goals once progress has loaded.
    val daily = remember { mutableStateOf("15") }
    val weekly = remember { mutableStateOf("105") }
    // Shared by the load and the save; the notice at the bottom shows it, and while data is still
    // null it also hides the spinner.
    val error = remember { mutableStateOf<String?>(null) }
    // Set and cleared around the save; while true, it disables both fields and the button, so a
    // second save cannot start over a running one.
    val saving = remember { mutableStateOf(false) }
    // Each increment re-keys the LaunchedEffect below, cancelling a load that is still running and
    // starting a new one.
    val retry = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed only on retry, so it runs once on entry and again for each retry, not after a save.
    LaunchedEffect(retry.intValue) { loadProgress(model, data, daily, weekly, error) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        PageHeader(model.text("Learning progress"), back)
        // Read once into a local, so the null check below holds for the whole branch.
        val progress = data.value
        if (progress == null) {
            if (error.value == null) CircularProgressIndicator(Modifier.size(24.dp))
        } else {
            ProfileCard {
                // optInt gives 0 for a missing key, so a missing goal shows as 0 min with an empty
                // bar.
                ProgressLine(model.text("Today"), progress.optInt("today_seconds"), progress.optInt("daily_goal_seconds"), model)
                ProgressLine(model.text("This week"), progress.optInt("week_seconds"), progress.optInt("weekly_goal_seconds"), model)
                ProfileDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(model.text("Total study time"), Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
                    // Integer division drops partial minutes: 119 total seconds show as 1 min.
                    Text(model.format("{0} min", progress.optInt("total_seconds") / 60), color = Colors.blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                }
            }
        }
        ProfileCard {
            ProfileHeading(model.text("Learning goals"), R.drawable.profile_level)
            // The fields are disabled during a save, so the typed values cannot change while the
            // save runs.
            GoalField(model.text("Daily goal (minutes)"), daily, !saving.value)
            GoalField(model.text("Weekly goal (minutes)"), weekly, !saving.value)
            ProfileButton(
                model.text("Save goals"),
                Icons.Outlined.Check,
                {
                    // Launched in the composition's scope, so leaving the page cancels the save;
                    // finally still clears saving.
                    scope.launch {
                        saving.value = true
                        try { saveGoalsAndLoad(model, daily, weekly, data, error) } finally { saving.value = false }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !saving.value,
                primary = true,
                loading = saving.value,
            )
        }
        // Retry reloads the progress; a failed save is repeated with the button.
        ErrorNotice(error.value) { retry.intValue++ }
        Footer(model)
    }
}

// Time studied against the goal, in whole minutes, with a bar that is full once the goal is met.
@Composable
private fun ProgressLine(label: String, seconds: Int, goal: Int, model: AppModel) {
    // Example: 450 seconds against a 900-second goal shows 7 / 15 min and a half-full bar; 1200
    // against 900 is coerced to a full bar.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
            Text(model.format("{0} / {1} min", seconds / 60, goal / 60), color = Colors.blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        }
        Box(Modifier.fillMaxWidth().height(7.dp).clip(CircleShape).background(Color(0xFFECF4FA))) {
            // A goal of 0 or less gives width 0 instead of dividing by it; coerceIn also keeps a
            // negative count from producing a negative width.
            Box(
                Modifier
                    .fillMaxWidth(if (goal > 0) (seconds.toFloat() / goal).coerceIn(0f, 1f) else 0f)
                    .fillMaxHeight()
                    .background(Color(0xFF27A7EB), CircleShape),
            )
        }
    }
}

// A minutes field: digits only, at most four.
@Composable
private fun GoalField(label: String, value: MutableState<String>, enabled: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
        // Every edit is filtered, pastes included: typing or pasting 1a2b345 keeps 1234; an empty
        // string stays allowed, so the field can be cleared.
        BasicTextField(
            value.value,
            { next -> value.value = next.filter { it in '0'..'9' }.take(4) },
            Modifier.widthIn(min = 88.dp, max = 120.dp).background(Color(0xFFF8FBFF), RoundedCornerShape(12.dp)).border(1.dp, Colors.line, RoundedCornerShape(12.dp)).padding(12.dp),
            enabled = enabled,
            textStyle = TextStyle(color = Colors.ink, fontSize = 16.sp, fontFamily = Sans, lineHeight = 21.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(Colors.blue),
        )
    }
}
