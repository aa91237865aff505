/*
 * Compose UI for a profile area, with three pieces. ProfileLevel shows a level card: it starts
 * from a cached placement and then refreshes it. The card offers the recommended lesson, an
 * assessment button and a collapsible history list. ProfileAvatarSheet fetches an avatar list and
 * preselects the entry matching the user's current avatar. It filters the list by category and age
 * group, then launches saveAvatar, and a shared saving flag locks every control and dismissal
 * until that finishes. AvatarFilterTabs records where each tab was laid out in a state map and
 * slides one highlight box to the selected tab's recorded frame.
 */
package app.elmenix.android

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.animateIntSizeAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Renders the level card from a placement JSON object. Loading is skipped while the assessment is
 * showing and runs again once it closes, so the card reflects a just-finished test.
 */
@Composable
fun ProfileLevel(
    m: AppModel,
    assessment: () -> Unit,
    startLesson: (JSONObject) -> Unit,
    assessmentVisible: Boolean,
) {
    // Keyed on the user id, so switching users recreates the state seeded from that user's cache;
    // with no user the empty id is used.
    val placement = remember(m.user?.str("id")) {
        mutableStateOf(m.placement.cached(m.user?.str("id").orEmpty()))
    }
    // Holds the last load failure's message. It is reset to null after any successful load.
    val error = remember { mutableStateOf<String?>(null) }
    // Only read as a key of the load effect below, so incrementing it forces a fresh load.
    val retry = remember { mutableIntStateOf(0) }
    val historyOpen = remember { mutableStateOf(false) }
    // Restarts whenever m.access, the retry counter or assessmentVisible changes. A change in one
    // cancels the running load before the new one starts.
    LaunchedEffect(m.access, retry.intValue, assessmentVisible) {
        if (assessmentVisible) return@LaunchedEffect
        try {
            // On failure placement keeps its previous (possibly cached) value, so a failed refresh
            // never blanks a card that already had data.
            placement.value = m.placement.load(m.user?.str("id").orEmpty())
            error.value = null
        } catch (e: Exception) {
            // Cancellation from a key change or leaving composition is rethrown rather than shown
            // as an error message.
            if (e is CancellationException) throw e
            error.value = e.message
        }
    }
    // Null when no placement is known yet or it has no "profile" object; every read below
    // tolerates that.
    val profile = placement.value?.optJSONObject("profile")
    ProfileCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ProfileHeading(m.tr("我的等级", "My level"), R.drawable.profile_level)
            }
            // Falls back to a dash both when there is no profile and when its level string is
            // empty.
            Text(
                profile?.str("level")?.ifEmpty { "—" } ?: "—",
                Modifier
                    .background(Colors.sky, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                fontSize = 15.sp,
                color = Colors.blue,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
        }
        Text(m.tr(
            "本地验证版 · 当前短测用于验证学习流程，不代表正式 CEFR 能力评定。",
            "Local pilot · This short test helps test the learning flow. It is not a certified CEFR assessment.",
        ), fontSize = 12.sp, color = Colors.muted, lineHeight = 16.sp)
        Text(m.tr(
            "找到适合你的学习起点。重新测试会保留已有学习记录。",
            "Find a comfortable starting point. Your learning history stays with you when you retake the test.",
        ), fontSize = 14.sp, color = Colors.muted, lineHeight = 18.sp)

        // Shown only when the placement carries a "recommended" object; that same object is handed
        // unchanged to startLesson.
        placement.value?.optJSONObject("recommended")?.let { lesson ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Colors.bg, RoundedCornerShape(18.dp))
                    .border(1.dp, Colors.line, RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(m.tr("建议起始课程", "Suggested first lesson"), fontSize = 12.sp, color = Colors.muted, lineHeight = 16.sp)
                Text(
                    "${lesson.str("level")} · ${lesson.str("title")}",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = Nunito,
                    color = Color(0xFF172D4E),
                    lineHeight = 23.sp,
                )
                ProfileButton(
                    m.tr("从这里开始学习", "Start here"),
                    Icons.Outlined.ArrowForward,
                    { startLesson(lesson) },
                    Modifier.fillMaxWidth(),
                )
            }
        }

        // Once any placement exists, the button appears and its label depends on whether the
        // profile has an "active" object. The spinner shows only while there is neither a
        // placement nor an error. With an error and no placement, just the notice below remains.
        if (placement.value != null) {
            val active = profile?.optJSONObject("active")
            ProfileButton(
                if (active != null) m.tr("继续测试", "Continue assessment") else m.tr("开始测试", "Start assessment"),
                Icons.Outlined.ArrowForward, assessment, Modifier.width(148.dp), primary = true,
            )
        } else if (error.value == null) CircularProgressIndicator(Modifier.size(22.dp))
        // An absent profile or history yields an empty list, which hides the whole history
        // section.
        val history = profile?.objects("history").orEmpty()
        if (history.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFAFDFF), RoundedCornerShape(18.dp))
                    .border(1.dp, Colors.line, RoundedCornerShape(18.dp))
                    .padding(16.dp),
            ) {
                // Turns the expand chevron from 0 to 180 degrees over 220 ms as the list opens,
                // and back as it closes.
                val arrow by animateFloatAsState(
                    targetValue = if (historyOpen.value) 180f else 0f,
                    animationSpec = tween(220),
                    label = "history arrow",
                )
                // The entire header row toggles the list, not just the chevron.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { historyOpen.value = !historyOpen.value },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Outlined.History,
                        null,
                        Modifier.size(18.dp),
                    )
                    Text(
                        m.tr("测试历史", "Assessment history"),
                        fontSize = 14.sp,
                        color = Color.Unspecified,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                    // Badge with the number of history entries, e.g. "3" for three past tests.
                    Text(
                        "${history.size}",
                        Modifier
                            .background(Colors.sky, RoundedCornerShape(8.dp))
                            .padding(6.dp),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Outlined.ExpandMore,
                        null,
                        Modifier
                            .size(18.dp)
                            .rotate(arrow),
                    )
                }
                // Open and close combine a 220 ms height change with a shorter 160 ms fade, so the
                // content fades before the height settles.
                AnimatedVisibility(
                    visible = historyOpen.value,
                    enter = expandVertically(animationSpec = tween(220)) + fadeIn(tween(160)),
                    exit = shrinkVertically(animationSpec = tween(220)) + fadeOut(tween(160)),
                ) {
                    profileHistoryContent(history)
                }
            }
        }
        // Bumping retry restarts the load effect above. The cached placement value stays visible
        // meanwhile.
        ErrorNotice(error.value) { retry.intValue++ }
    }
}

/**
 * Bottom sheet for picking and saving an avatar. All state lives here and is lost when the sheet
 * leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProfileAvatarSheet(m: AppModel, close: () -> Unit) {
    // Scope for the save coroutine, so saving runs from a click handler rather than from a
    // composition effect.
    val scope = rememberCoroutineScope()
    val avatars = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Id of the highlighted avatar; null until preselection or a tap.
    val selected = remember { mutableStateOf<String?>(null) }
    val category = remember { mutableStateOf("all") }
    // The empty string means no age filter.
    val ageGroup = remember { mutableStateOf("") }
    // Starts true so the spinner shows before the first request begins.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    // Runs once on entry and again for each retry, first clearing the old error and raising the
    // loading flag.
    LaunchedEffect(retry.intValue) {
        loading.value = true
        error.value = null
        try {
            // Unauthenticated request; the grid reads the list from its "items" array.
            avatars.value = m.api.request("/api/app/v1/avatars", auth = false).objects("items")
            // Preselects only when nothing is selected yet, so a retry never overrides an avatar
            // the user already tapped.
            if (selected.value == null) {
                val current = Uri.parse(mediaURL(m.user?.str("avatar_url").orEmpty())).path
                selected.value = avatars.value.firstOrNull { Uri.parse(mediaURL(it.str("avatar"))).path == current }?.str("id")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.message
        } finally {
            // Clears the loading flag on success, failure and cancellation alike.
            loading.value = false
        }
    }
    // Recomputed each composition. It is null until the list is loaded and holds the selected id.
    val chosen = avatars.value.firstOrNull { it.str("id") == selected.value }
    // While saving, confirmValueChange rejects sheet state changes such as a swipe to hide.
    // onDismissRequest applies the same check for outside taps.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !saving.value })
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) close() },
        sheetState = sheet,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color.White,
    ) {
        // Caps the sheet at 94% of its available height; the weighted column above the footer
        // takes what the footer leaves.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.94f)) {
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(m.tr("选择头像", "Choose an avatar"), Modifier.weight(1f), fontSize = 22.sp, fontFamily = Nunito, fontWeight = FontWeight.Bold, lineHeight = 29.sp)
                    CloseButton({ if (!saving.value) close() })
                }
                Text(m.tr("选一个喜欢的头像吧。", "Choose an avatar you like."), fontSize = 14.sp, color = Colors.muted, lineHeight = 18.sp)
                Row(
                    Modifier.fillMaxWidth().background(Colors.bg, RoundedCornerShape(18.dp)).padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Previews the chosen avatar; before any choice it falls back to the user's
                    // current avatar URL.
                    Artwork(chosen?.str("avatar") ?: m.user?.str("avatar_url"), Modifier.size(56.dp))
                    Text(
                        m.tr("保存后同步到所有设备。", "Syncs to all devices after saving."),
                        fontSize = 14.sp,
                        color = Colors.muted,
                        lineHeight = 18.sp,
                    )
                }
                // The first value of each pair is compared against each item's "category" field in
                // the grid filter.
                val filters = listOf(
                    "all" to m.tr("全部", "All"),
                    "people" to m.tr("人物", "People"),
                    "animals" to m.tr("动物", "Animals"),
                )
                // Tabs are locked while saving, like every other control in the sheet.
                AvatarFilterTabs(
                    list = filters,
                    selected = category.value,
                    enabled = !saving.value,
                    compact = false,
                    onSelect = { category.value = it },
                )
                // The age row appears only under "people". The { -it } offsets make it slide in
                // from, and out to, one full height above its position.
                AnimatedVisibility(
                    visible = category.value == "people",
                    enter = expandVertically(tween(320, easing = AvatarFilterEasing)) +
                        slideInVertically(tween(320, easing = AvatarFilterEasing)) { -it } +
                        fadeIn(tween(320)),
                    exit = shrinkVertically(tween(320, easing = AvatarFilterEasing)) +
                        slideOutVertically(tween(320, easing = AvatarFilterEasing)) { -it } +
                        fadeOut(tween(320)),
                ) {
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The "" entry clears the age filter; the other keys are compared with
                        // each item's "ageGroup".
                        listOf(
                            "" to m.tr("全部年龄", "All ages"), "child" to m.tr("儿童", "Child"), "young" to m.tr("青年人", "Young adult"),
                            "adult" to m.tr("成年人", "Adult"), "grandma" to m.tr("老年人", "Senior"),
                        ).forEach { (age, label) ->
                            Text(
                                label,
                                Modifier
                                    .background(if (ageGroup.value == age) Colors.blue else Color.White, RoundedCornerShape(8.dp))
                                    .border(1.dp, if (ageGroup.value == age) Color.Transparent else Colors.line, RoundedCornerShape(8.dp))
                                    .clickable(enabled = !saving.value) { ageGroup.value = age }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                color = if (ageGroup.value == age) Color.White else Colors.muted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                // Spins only on a load with nothing to show; a retry over an already loaded list
                // shows no spinner.
                if (loading.value && avatars.value.isEmpty()) CircularProgressIndicator(Modifier.size(24.dp))
                // Gives the grid the remaining height. clipToBounds keeps enlarged selected cards
                // from drawing over the controls around it.
                Box(
                    Modifier
                        .weight(1f)
                        .clipToBounds()
                        .background(Color.White)
                ) {
                    LazyVerticalGrid(
                        GridCells.Adaptive(76.dp),
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(3.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Items without an "active" flag count as active. The age filter applies
                        // only under "people", and a previously chosen age persists when switching
                        // away. For example, under "animals" with ageGroup "child", every active
                        // animal still shows.
                        val visible = avatars.value.filter { item ->
                            item.optBoolean("active", true) &&
                                (category.value == "all" || item.str("category") == category.value) &&
                                (category.value != "people" || ageGroup.value.isEmpty() || item.str("ageGroup") == ageGroup.value)
                        }
                        // Keyed by id so each card's scale animation stays with its avatar as
                        // filtering adds or removes items.
                        items(visible, key = { it.str("id") }) { item ->
                            val on = selected.value == item.str("id")
                            // Low damping ratio of 0.58 lets the selected card overshoot slightly
                            // before settling at 1.04.
                            val cardScale by animateFloatAsState(
                                targetValue = if (on) 1.04f else 1f,
                                animationSpec = spring(dampingRatio = 0.58f, stiffness = 450f),
                                label = "avatar card scale",
                            )
                            // Keeps the artwork itself at its normal size while the card scales.
                            val cardInverseScale = 1f / cardScale
                            Column(
                                Modifier
                                    .graphicsLayer {
                                        // Scaling in the graphics layer leaves layout untouched,
                                        // so neighbouring cards do not move when one is selected.
                                        scaleX = cardScale
                                        scaleY = cardScale
                                    }
                                    .background(
                                        if (on) Color.White else Color(0xFFFAFAF6),
                                        RoundedCornerShape(12.dp),
                                    )
                                    .border(
                                        width = if (on) 2.5.dp else 1.dp,
                                        color = if (on) Colors.blue else Colors.line,
                                        shape = RoundedCornerShape(12.dp),
                                    )
                                    .clickable(enabled = !saving.value) { selected.value = item.str("id") }
                                    .padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                            ) {
                                // At full selection the two scales multiply to 1.04 × (1 / 1.04) =
                                // 1, so the artwork stays 58 dp wide while the frame and border
                                // grow.
                                Artwork(
                                    item.str("avatar"),
                                    Modifier
                                        .size(58.dp)
                                        .graphicsLayer {
                                            scaleX = cardInverseScale
                                            scaleY = cardInverseScale
                                        },
                                )
                            }
                        }
                    }
                }
            }
            // Kept outside the weighted column, so the error notice and buttons stay pinned at the
            // bottom however long the grid is.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ProfileDivider()
                // Retry re-runs only the avatar list load, not a save. The same error state is
                // also passed to saveAvatar below.
                ErrorNotice(error.value) { retry.intValue++ }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls close directly; being disabled while saving keeps it consistent with
                    // the dismissal checks above.
                    ProfileButton(
                        m.text("Cancel"),
                        Icons.Outlined.Close,
                        close,
                        Modifier.weight(1f),
                        enabled = !saving.value,
                    )
                    // The button is already disabled when chosen is null; the early return also
                    // guards the click lambda. The launch passes the avatar object captured at
                    // this composition, plus the saving and error states and close.
                    ProfileButton(
                        if (saving.value) m.tr("保存中…", "Saving…") else m.tr("保存头像", "Save avatar"),
                        Icons.Outlined.Check,
                        { chosen ?: return@ProfileButton; scope.launch { saveAvatar(m, chosen, close, saving, error) } },
                        Modifier.weight(1f),
                        enabled = !saving.value && chosen != null,
                        primary = true,
                    )
                }
            }
        }
    }
}

/**
 * One easing curve shared by the tab highlight, label colour and age row animations, so their
 * motion matches.
 */
private val AvatarFilterEasing = CubicBezierEasing(0.22f, 0.7f, 0.25f, 1f)

/**
 * Segmented tabs with a sliding highlight. Compact mode uses pills at their natural width in a
 * horizontal scroll. Otherwise each tab shares the full width equally at 44 dp high on a drawn
 * track.
 */
@Composable
internal fun AvatarFilterTabs(
    list: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    compact: Boolean,
    onSelect: (String) -> Unit,
) {
    // Measured position and size of each tab, used to slide the highlight under the selected one.
    val frames = remember { mutableStateMapOf<String, Pair<IntOffset, IntSize>>() }
    // Used to convert the measured pixel size of the highlight into dp.
    val density = LocalDensity.current
    val shape = if (compact) CircleShape else RoundedCornerShape(12.dp)
    // In compact mode the scroll wraps the whole Box, so highlight and labels scroll together and
    // the stored positions stay valid.
    val container = Modifier.then(
        if (compact) Modifier.horizontalScroll(rememberScrollState())
        else Modifier.fillMaxWidth()
    )
    Box(container) {
        // The track boxes use the same weight, height and 8 dp spacing as the label row below, so
        // each grey slot lines up under a tab.
        if (!compact) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                list.forEach { _ ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(44.dp)
                            .background(Color(0xFFF3F6F9), shape),
                    )
                }
            }
        }

        // The highlight draws only after the selected tab has been laid out at least once, and not
        // at all if selected matches no tab value. Later selections animate from the previous
        // frame to the new one over 320 ms.
        frames[selected]?.let { (target, size) ->
            val animatedOffset by animateIntOffsetAsState(
                targetValue = target,
                animationSpec = tween(320, easing = AvatarFilterEasing),
                label = "avatar filter highlight position",
            )
            val animatedSize by animateIntSizeAsState(
                targetValue = size,
                animationSpec = tween(320, easing = AvatarFilterEasing),
                label = "avatar filter highlight size",
            )
            with(density) {
                // Drawn before the label row inside the same Box, so it sits behind the labels.
                Box(
                    Modifier
                        .absoluteOffset { animatedOffset }
                        .size(animatedSize.width.toDp(), animatedSize.height.toDp())
                        .background(if (compact) Color(0xFFE8F4FD) else Colors.ink, shape),
                )
            }
        }

        // Uses the same spacing as the track, 4 dp compact or 8 dp wide, so measured positions
        // fall on the slots.
        Row(
            if (compact) Modifier else Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            list.forEach { (value, label) ->
                val isSelected = selected == value
                // The label colour fades in step with the highlight's movement. The selected
                // colour differs by mode to contrast with the light compact pill or the dark wide
                // highlight.
                val labelColor by animateColorAsState(
                    targetValue = when {
                        isSelected && compact -> Color(0xFF216D9D)
                        isSelected -> Color.White
                        else -> Colors.muted
                    },
                    animationSpec = tween(320, easing = AvatarFilterEasing),
                    label = "avatar filter label",
                )
                // The position callback comes before clip and padding, so the recorded size
                // includes the compact padding and the highlight covers the whole pill.
                Box(
                    (if (compact) Modifier else Modifier.weight(1f).height(44.dp))
                        .onGloballyPositioned { coordinates ->
                            val position = coordinates.positionInParent()
                            // Positions are relative to the label row. That row sits at the Box
                            // origin, so absoluteOffset in the same Box places the highlight
                            // exactly over the tab.
                            frames[value] = IntOffset(
                                position.x.roundToInt(),
                                position.y.roundToInt(),
                            ) to coordinates.size
                        }
                        .clip(shape)
                        .selectable(
                            selected = isSelected,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { onSelect(value) },
                        )
                        .padding(if (compact) PaddingValues(horizontal = 12.dp, vertical = 10.dp) else PaddingValues()),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = labelColor,
                        fontSize = if (compact) 13.sp else 14.sp,
                        fontWeight = if (compact) FontWeight.Medium else FontWeight.SemiBold,
                        lineHeight = if (compact) 17.sp else 18.sp,
                    )
                }
            }
        }
    }
}
