/*
 * One lesson, played module by module. The lesson pack is loaded from the content API in the
 * learner's translation and passed through localizedModule. The page is a LazyColumn whose drawing
 * is recorded into a graphics layer, so LessonHeaderMaterial and GlassBackButton can blur it under
 * the header. Its items are, in order: the title with the sibling lessons, the module switcher,
 * the toolbar (module audio, translations, download progress and errors), a heading for the
 * module, and then one item per line of the module. The audio comes from the pack's asset for
 * the module; the manifest track (LessonMetadata.track) adds the line segments that make single
 * lines playable and mark the line being heard. Study time is counted while the page is resumed
 * and reported to the module's learning session every 30 seconds, when the app is stopped and
 * when the module or the page is left.
 */
package app.elmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Lesson page for [lesson], opened on [module]. The module can be switched on the page; picking
 * another of [siblings] goes through [onSelectLesson], and [onBack] leaves the lesson, also once
 * the practice is finished.
 */
@Composable
fun LessonPage(
    model: AppModel,
    lesson: JSONObject,
    module: String,
    siblings: List<JSONObject>,
    onSelectLesson: (JSONObject) -> Unit,
    onBack: () -> Unit,
) {
    val m = model
    // optInt gives 0 when "id" is missing or not a number, so the content request then goes to
    // "courses/0".
    val id = lesson.optInt("id")
    // Remembered without a key, so a later change of the module argument does not reset it while
    // the page stays in composition. Only the module switcher changes it.
    var active by remember { mutableStateOf(module) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // The list draws into this layer, and the header material and back button read the same layer
    // to blur what sits under them.
    val backdropLayer = rememberGraphicsLayer()
    // Keyed on the layer, so the header and the back button share one backdrop for as long as the
    // layer lives.
    val backdrop = remember(backdropLayer) { TabBackdrop(backdropLayer) }
    val listState = rememberLazyListState()

    var pack by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Kept as a State object instead of a delegate, because the flush and answer helpers receive
    // it and write errors into it.
    val error = remember { mutableStateOf<String?>(null) }
    // Counter used only as an effect key: each increment from the error notice's retry starts the
    // pack load again.
    var reload by remember { mutableIntStateOf(0) }
    // A State object for the same reason as error: lessonPageAnswer receives it.
    val practice = remember { mutableStateOf<JSONObject?>(null) }
    // The pack is reloaded when the translation changes; the old pack stays on screen meanwhile.
    LaunchedEffect(id, m.translation, reload) {
        // Set on every run, so a reload shows the skeleton only while no pack has arrived yet.
        loading = true
        error.value = null
        try {
            // Requests the course in m.translation, then passes the response through
            // localizedModule with m.locale before anything reads it.
            val loaded = localizedModule(m.api.request(contentPath("courses/$id", mapOf("translation" to m.translation))), m.locale)
            pack = loaded
            practice.value = loaded.optJSONObject("practice")
        } catch (e: Exception) {
            // A new key or leaving the page cancels this load. Rethrowing keeps that cancellation
            // from showing up as a load error.
            if (e is CancellationException) throw e
            // e.message can be null, and then error.value stays null.
            error.value = e.message
        } finally {
            // Runs on success, failure and cancellation alike. A newer run sets loading back to
            // true as its first step.
            loading = false
        }
    }

    // One player per module, so its progress reports name the module being heard.
    val player = remember(active) { LessonPlayer(m, scope, id, active) }
    // The audio object stored under the module's name. It is null before the first load or when
    // the module has no audio, and then the play button is hidden.
    val asset = pack?.optJSONObject("audio")?.optJSONObject(active)
    val audioURL = asset?.let { mediaURL(str(it, "url")) }
    // Keyed on active, so switching modules drops the old segments right away, before the new
    // track has loaded.
    var track by remember(active) { mutableStateOf<JSONObject?>(null) }
    // Runs again when a reload brings a new pack object or the module changes. It does nothing
    // while the pack or the module's audio is missing.
    LaunchedEffect(pack, active) {
        val loaded = pack ?: return@LaunchedEffect
        val audio = loaded.optJSONObject("audio")?.optJSONObject(active) ?: return@LaunchedEffect
        track = LessonMetadata.track(id, active, loaded, str(audio, "url"))
        // Downloads the module audio ahead of the first tap on play.
        lessonPagePrepare(player, audio)
    }
    // Empty until a track loads. With no segments, no line is playable, play does nothing and no
    // line is highlighted.
    val segments = track?.objects("segments").orEmpty()
    // busy gates the highlight: a segment holds the position when start <= position < end. With
    // segments [3.2, 5.8) and [5.8, 9.0), position 5.8 marks the second line. When audio is
    // neither playing nor preparing, no line is marked.
    val busy = player.playing || player.preparing
    // The line whose segment holds the playback position.
    val activeId = if (busy) segments.firstOrNull { player.position >= it.optDouble("start") && player.position < it.optDouble("end") }?.let { str(it, "id") } else null
    // Plays only the matched segment's span, for example from 3.2 to 5.8 seconds. It silently does
    // nothing when the line has no segment or the module has no audio.
    val play: (String) -> Unit = { lineId ->
        val segment = segments.firstOrNull { str(it, "id") == lineId }
        if (asset != null && audioURL != null && segment != null) player.play(asset, audioURL, segment.optDouble("start"), segment.optDouble("end"))
    }

    // Learning session of the current module: its course, the report waiting for the server and
    // the seconds not yet reported.
    val flushMutex = remember { Mutex() }
    // Keyed on active, like pending and seconds, so each module gets fresh state objects. The
    // dispose effect below still holds the old ones for the final report. The session starts out
    // naming the course.
    val session = remember(active) { mutableStateOf<JSONObject?>(obj("course_id" to id)) }
    val pending = remember(active) { mutableStateOf<JSONObject?>(null) }
    val seconds = remember(active) { mutableIntStateOf(0) }
    // Keyed on whether a pack exists, not on the pack itself. The loop starts once the first pack
    // arrives, does not restart when a reload replaces the pack, and restarts on a module switch.
    LaunchedEffect(active, pack != null) {
        if (pack == null) return@LaunchedEffect
        // Counts resumed seconds since the last periodic report. Time spent paused does not
        // advance it, so the report comes after 30 counted seconds, not 30 seconds of wall time.
        var counted = 0
        while (true) {
            delay(1_000)
            // Seconds tick only while the page is resumed. A tick that lands while the app is
            // paused or stopped is dropped.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                seconds.intValue += 1
                counted += 1
            }
            // Every 30 counted seconds the module's state objects are handed to lessonPageFlush,
            // then counting starts again from zero.
            if (counted >= 30) {
                counted = 0
                lessonPageFlush(flushMutex, active, m, session, pending, seconds, error)
            }
        }
    }
    // player is rebuilt per module, so this effect and its observer are registered again for each
    // module. That keeps the captured module, session and counters in step with the audio being
    // stopped.
    DisposableEffect(owner, player) {
        // Captured once when the observer is registered, so a stop reports the module that was
        // active at that time.
        val flushModule = active
        // Going to the background stops the audio and reports the time studied so far.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                player.stop()
                // The flush gets the same Mutex as the periodic and final flushes.
                m.viewModelScope.launch { lessonPageObserverFlush(flushMutex, flushModule, m, session, pending, seconds, error) }
            }
        }
        owner.lifecycle.addObserver(observer)
        // LessonPageDisposable builds this effect's dispose result from the player, the owner and
        // the observer.
        LessonPageDisposable(player, owner, observer)
    }
    DisposableEffect(active) {
        // These copies pin the finished module's name and state objects. onDispose flushes them
        // after active has already moved to the next module.
        val flushModule = active
        val flushSession = session
        val flushPending = pending
        val flushSeconds = seconds
        // The last report of a module outlives the page, so it runs in the model's scope.
        onDispose { m.viewModelScope.launch { lessonPageFlush(flushMutex, flushModule, m, flushSession, flushPending, flushSeconds, error) } }
    }

    // One sound object for the page's lifetime, stopped when the page leaves composition.
    val sound = remember { LocalSound(context) }
    DisposableEffect(sound) { onDispose { sound.stop() } }
    var translation by remember { mutableStateOf(false) }
    // Per-line translation choices by line id. A snapshot map, so a toggle recomposes only what
    // reads it.
    val overrides = remember { mutableStateMapOf<String, Boolean>() }
    // The vocabulary line whose issue sheet is open. null keeps the sheet hidden.
    var reporting by remember { mutableStateOf<JSONObject?>(null) }

    // Practice: one question at a time, checked by lessonPageAnswer.
    val questionIndex = remember { mutableIntStateOf(0) }
    val input = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val attemptCount = remember { mutableIntStateOf(0) }
    val feedbackReaction = remember { mutableIntStateOf(0) }
    val correct = remember { mutableStateOf(false) }
    val correctCount = remember { mutableIntStateOf(0) }
    val lastPraise = remember { mutableIntStateOf(0) }
    val wrong = remember { mutableStateOf(false) }

    // A stable local copy of the delegated pack, so the branches below can smart-cast it.
    val current = pack
    // The English of each vocabulary entry, used as the terms highlighted in other lines.
    val terms = current?.objects("vocabulary").orEmpty().map { str(it, "en") }
    // Picks the rows for the active module. Practice and any unknown module give no line items.
    val lines = when (active) {
        "dialogue", "explanation", "vocabulary" -> current?.objects(active).orEmpty()
        "grammar" -> current?.optJSONObject("grammar")?.objects("examples").orEmpty()
        "extension" -> current?.optJSONObject("extension")?.objects("paragraphs").orEmpty()
        else -> emptyList()
    }
    // Lines start after the four fixed items: title, modules, toolbar and heading.
    val firstLine = 4
    // Runs whenever the heard line changes and scrolls so that line stays in view.
    LaunchedEffect(activeId) {
        val lineId = activeId ?: return@LaunchedEffect
        // List index is line index plus the four fixed items, so the third line (index 2) is item
        // 6. A line id not in this module ends the effect.
        val index = lines.indexOfFirst { str(it, "id") == lineId }.takeIf { it >= 0 }?.plus(firstLine) ?: return@LaunchedEffect
        // visibleItemsInfo covers only items on screen. An off-screen line gives null and always
        // scrolls.
        val info = listState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        // The blurred header covers the top of the viewport.
        val header = with(density) { 88.dp.roundToPx() }
        // The usable range starts below the header. At density 2 the header is 176 px, so a line
        // whose top is at 100 px counts as hidden behind it.
        if (item == null || dialogueNeedsScroll(item.offset, item.offset + item.size, info.viewportStartOffset + header, info.viewportEndOffset)) {
            listState.animateScrollToItem(index)
        }
    }

    // The list comes first and the header and back button after, so those two draw on top of it.
    Box(Modifier.fillMaxSize().background(Colors.bg)) {
        // Reporting the list's root position lets the backdrop line up its blur. The 96 dp top
        // padding keeps the first item clear of the header.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { backdrop.setOrigin(it.positionInRoot()) }
                .drawWithContent {
                    // The list's drawing is recorded into the layer and then the layer is drawn.
                    // The list appears once on screen, and the same recording is available to the
                    // blur.
                    backdropLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(backdropLayer)
                },
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, top = 96.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(key = "title") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The order is padded to two digits: 3 becomes "03", and a missing order reads
                    // as 0, shown as "00".
                    Text(m.format("Lesson {0}", String.format("%02d", lesson.optInt("order"))), color = Colors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Falls back to "title" when "english_title" is missing or JSON null.
                    Text(lesson.str("english_title", lesson.str("title")), fontFamily = Nunito, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    Text(lesson.str("title"), color = Colors.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Sibling chips appear only when the lesson has more than one sibling. The
                    // current lesson's chip is drawn selected and cannot be clicked.
                    if (siblings.size > 1) {
                        Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp), Arrangement.spacedBy(8.dp)) {
                            siblings.forEach { sibling ->
                                val selected = sibling.optInt("id") == id
                                Text(
                                    String.format("%02d", sibling.optInt("order")),
                                    Modifier
                                        .clip(CircleShape)
                                        .background(if (selected) Colors.blue else Color.White)
                                        .border(1.dp, if (selected) Colors.blue else Colors.line, CircleShape)
                                        .clickable(enabled = !selected) { onSelectLesson(sibling) }
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                    color = if (selected) Color.White else Colors.ink,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
            item(key = "modules") {
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    // The index picks the art from ModuleArt, so ModuleArt must list its images in
                    // the same order as Modules and at least as many.
                    Modules.forEachIndexed { index, (name, label) ->
                        val selected = name == active
                        Row(
                            Modifier
                                .clip(CircleShape)
                                .background(if (selected) Colors.sky else Color.White)
                                .border(1.dp, if (selected) Colors.blue else Colors.line, CircleShape)
                                .clickable(enabled = !selected) {
                                    // The old module's audio is stopped before active changes,
                                    // since the new module gets its own player.
                                    player.stop()
                                    active = name
                                }
                                .padding(start = 8.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
                            Arrangement.spacedBy(6.dp),
                            Alignment.CenterVertically,
                        ) {
                            Image(painterResource(ModuleArt[index]), null, Modifier.size(24.dp))
                            Text(m.text(label), color = if (selected) Colors.blue else Colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            item(key = "toolbar") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                        if (asset != null && audioURL != null) {
                            // Tapping while audio is busy stops it. Otherwise the whole module
                            // plays, with no start or end given.
                            Row(
                                Modifier
                                    .clip(CircleShape)
                                    .background(Colors.blue)
                                    .clickable { if (busy) player.stop() else player.play(asset, audioURL) }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                Arrangement.spacedBy(6.dp),
                                Alignment.CenterVertically,
                            ) {
                                Icon(painterResource(if (busy) R.drawable.lesson_stop else R.drawable.lesson_volume), null, Modifier.size(18.dp), tint = Color.White)
                                Text(m.text(if (busy) "Stop audio" else "Play audio"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // The weighted spacer pushes the translation switch to the row's end, even
                        // when there is no play button.
                        Spacer(Modifier.weight(1f))
                        // The practice module has no translation switch.
                        if (active != "practice") {
                            // The screen-wide switch also clears the per-line choices.
                            Icon(
                                painterResource(R.drawable.lesson_languages),
                                m.text("Translation"),
                                Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(if (translation) Colors.sky else Color.White)
                                    .clickable {
                                        translation = !translation
                                        overrides.clear()
                                    }
                                    .padding(8.dp),
                                tint = if (translation) Colors.blue else Colors.muted,
                            )
                        }
                    }
                    // A null progress shows an indeterminate bar. Otherwise the bar shows the
                    // fraction as a Float.
                    if (player.downloading) {
                        val progress = player.downloadProgress
                        if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Colors.blue)
                        else LinearProgressIndicator({ progress.toFloat() }, Modifier.fillMaxWidth(), color = Colors.blue)
                    }
                    // A load error takes precedence over a player error. Retry increments reload,
                    // which runs the pack load again.
                    ErrorNotice(visibleLessonError(error.value ?: player.error), { reload++ })
                }
            }
            item(key = "heading") {
                when {
                    // Before the first pack arrives, the skeleton shows only while loading. After
                    // a failed first load the heading stays empty and only the error notice shows.
                    current == null -> if (loading) Skeleton()
                    active == "dialogue" -> with(SceneRowItem(current)) { Content() }
                    // Grammar and extension headings are skipped when their object is missing from
                    // the pack.
                    active == "grammar" -> current.optJSONObject("grammar")?.let { LessonGrammarHeading(it, translation) }
                    active == "extension" -> current.optJSONObject("extension")?.let {
                        LessonHeading(str(it, "title"), str(it, "zh_title"))
                    }
                    // Submitting looks up the current question again and does nothing if the index
                    // is past the list. Next clears the input and both result flags before the
                    // following question shows.
                    active == "practice" -> LessonPractice(
                        m, current, practice.value?.objects("questions").orEmpty(), questionIndex.intValue,
                        input.value, saving.value, correct.value, wrong.value, feedbackReaction.intValue,
                        onChange = { input.value = it; wrong.value = false },
                        onSubmit = {
                            practice.value?.objects("questions")?.getOrNull(questionIndex.intValue)?.let { q ->
                                scope.launch { lessonPageAnswer(player, q, m, id, sound, saving, attemptCount, feedbackReaction, input, practice, correct, correctCount, lastPraise, wrong, error) }
                            }
                        },
                        onNext = {
                            questionIndex.intValue += 1
                            input.value = ""
                            correct.value = false
                            wrong.value = false
                        },
                        onFinish = onBack,
                    )
                }
            }
            // Explanation lines use the same two-sided speaker layout as dialogue.
            when (active) {
                "dialogue", "explanation" -> {
                    // Speakers take turns on the left and right in the order they first speak.
                    val speakers = lines.map { str(it, "speaker_id", str(it, "speaker")) }.distinct()
                    val characters = current?.objects("characters").orEmpty()
                    // One content object is built for all rows, and each row asks it to draw the
                    // line at its index.
                    val content = DialogueItemContent(lines, speakers, track, characters, overrides, translation, activeId, m, terms, play)
                    items(lines.size) { index -> content(this, index) }
                }
                "grammar", "extension", "vocabulary" -> items(lines.size) { index ->
                    val line = lines[index]
                    // Vocabulary rows get an empty term list, so they are not highlighted, and
                    // only they get the report callback. A row is playable only when some segment
                    // has its id.
                    LessonLine(
                        m, line, if (active == "vocabulary") emptyList() else terms, translation, overrides,
                        segments.any { str(it, "id") == str(line, "id") }, activeId == str(line, "id"), play,
                        if (active == "vocabulary") ({ reporting = line }) else null,
                    )
                }
            }
        }
        LessonHeaderMaterial(backdrop, Modifier.align(Alignment.TopCenter))
        GlassBackButton(backdrop, m.text("Back"), Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 4.dp), onBack)
    }
    // The sheet sits outside the Box and shows whenever a word is set. Closing it clears
    // reporting.
    reporting?.let { word -> WordIssueSheet(m, word.optInt("id"), m.translation, { reporting = null }) }
}

/** A grammar, extension or vocabulary line in a white card, with its translation below when shown. */
@Composable
private fun LessonLine(
    m: AppModel,
    line: JSONObject,
    terms: List<String>,
    translation: Boolean,
    overrides: SnapshotStateMap<String, Boolean>,
    playable: Boolean,
    active: Boolean,
    play: (String) -> Unit,
    onReport: (() -> Unit)?,
) {
    // The line id is the key for both the per-line translation override and the segment lookup.
    val id = str(line, "id")
    // A per-line override beats the screen-wide translation setting.
    val shown = overrides[id] ?: translation
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(17.dp))
            .then(if (active) Modifier.border(2.5.dp, Color(0xFF21A0EE), RoundedCornerShape(17.dp)) else Modifier)
            .padding(13.dp),
        Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.Top) {
            // The weight lets the sentence take the remaining width, so the report icon keeps its
            // 28 dp.
            Box(Modifier.weight(1f)) {
                // right is false for these cards. The play and toggle handlers are built from the
                // line id, and the toggle also receives the state that is shown now.
                LessonSentence(m, str(line, "en"), terms, false, shown, playable, active, PlayClick(play, id), ToggleOverride(overrides, id, shown))
            }
            // Vocabulary words carry the entry to the word issue report.
            if (onReport != null) {
                Image(
                    painterResource(R.drawable.word_issue),
                    m.text("Report an issue"),
                    Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onReport).padding(5.dp),
                )
            }
        }
        // The "zh" text shows under a divider only when this line's effective translation state is
        // on.
        if (shown) {
            HorizontalDivider(color = Color(0xFFE8ECF1))
            Text(str(line, "zh"), color = Color(0xFF82909E), fontSize = 12.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
private fun LessonHeading(title: String, subtitle: String) {
    // The subtitle is skipped when empty, for example when "zh_title" is missing.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Colors.ink, fontFamily = Nunito, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotEmpty()) Text(subtitle, color = Colors.muted, fontSize = 13.sp)
    }
}

/** The grammar point: title, formula, rule and its source; the examples follow as lines. */
@Composable
private fun LessonGrammarHeading(grammar: JSONObject, translation: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        LessonHeading(str(grammar, "title"), str(grammar, "zh_title"))
        // The formula box appears only for a non-empty formula.
        if (str(grammar, "formula").isNotEmpty()) {
            Text(
                str(grammar, "formula"),
                Modifier.fillMaxWidth().background(Colors.sky, RoundedCornerShape(12.dp)).padding(12.dp),
                color = Colors.blue,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(str(grammar, "rule_en"), color = Colors.ink, fontSize = 15.sp, lineHeight = 22.sp)
        // Unlike the lines, the rule's translation follows only the screen-wide switch, with no
        // per-line override.
        if (translation) Text(str(grammar, "rule_zh"), color = Color(0xFF82909E), fontSize = 13.sp, lineHeight = 20.sp)
        if (str(grammar, "source").isNotEmpty()) Text(str(grammar, "source"), color = Colors.muted, fontSize = 12.sp)
    }
}

/**
 * The current practice question with its answer box. The control under it checks the answer,
 * moves to the next question once it is right, and after the last one finishes the lesson.
 */
@Composable
private fun LessonPractice(
    m: AppModel,
    pack: JSONObject,
    questions: List<JSONObject>,
    index: Int,
    input: String,
    saving: Boolean,
    correct: Boolean,
    wrong: Boolean,
    reaction: Int,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Empty when "practice_brief" or its "goal_zh" is missing, and then no goal text shows.
        val goal = pack.optJSONObject("practice_brief")?.str("goal_zh").orEmpty()
        if (goal.isNotEmpty()) Text(goal, color = Colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
        // An index past the last question shows nothing below the goal.
        val q = questions.getOrNull(index)
        if (q != null) {
            // The counter is 1-based: index 0 of 5 questions reads "1 / 5".
            Text("${index + 1} / ${questions.size}", color = Colors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(str(q, "prompt"), color = Colors.ink, fontFamily = Nunito, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (str(q, "zh").isNotEmpty()) Text(str(q, "zh"), color = Colors.muted, fontSize = 14.sp)
            val answer = str(q, "answer")
            // Keyed on the question, so each one starts with an empty answer box.
            key(index) {
                // Answers of several words are put together from tiles, single words typed letter by letter.
                PracticeInput(answer, input, onChange, saving || correct, wrong, correct, Regex("\\s").containsMatchIn(answer.trim()), reaction)
            }
            when {
                // Until the answer is right, only the check action shows. It is disabled while
                // saving or while the input is blank.
                !correct -> Action(m.text("Check answer"), onSubmit, enabled = !saving && input.isNotBlank())
                // With 5 questions, index 3 offers Next and index 4, the last one, offers Finish,
                // which leaves the lesson.
                index < questions.lastIndex -> Action(m.text("Next question"), onNext)
                else -> Action(m.text("Finish"), onFinish)
            }
        }
    }
}
