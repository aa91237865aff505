/*
 * Shows one course unit as a vertical timeline of lessons, with a translucent back button floating
 * over the scrolling content. One effect loads every page of the unit's courses and expands the
 * first lesson. A second effect loads the progress of the expanded lesson into a map keyed by
 * lesson id, which drives the progress chip. The content column records its own drawing into a
 * graphics layer that TabBackdrop wraps, so GlassBackButton can draw from it. Tapping a lesson
 * header toggles its expansion. "Open lessons" passes the lesson, its first module and the whole
 * list to open, and the module tiles below it pass the chosen module instead.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Lesson list of one course unit. Loads every page of the unit's courses and,
 * while [active], the progress of the expanded lesson.
 */
@Composable
fun UnitPage(
    m: AppModel,
    unit: JSONObject,
    back: () -> Unit,
    active: Boolean = true,
    open: (JSONObject, String, List<JSONObject>) -> Unit,
) {
    // The backdrop is remembered with the layer as its key, so it is rebuilt only if the layer
    // instance changes.
    val backdropLayer = rememberGraphicsLayer()
    val backdrop = remember(backdropLayer) { TabBackdrop(backdropLayer) }
    val lessonsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var lessons by lessonsState
    var error by remember { mutableStateOf<String?>(null) }
    // Serves only as a reload trigger and never as a page number: it starts at 0, and each retry
    // from the error notice increments it, which restarts the loading effect.
    var retryCount by remember { mutableIntStateOf(0) }
    // -1 means no lesson is expanded. The progress effect only fetches for ids above 0.
    var expandedId by remember { mutableIntStateOf(-1) }
    // Entries are written but never removed. A lesson seen before shows its last fetched progress
    // at once, and a later fetch overwrites it. It is a snapshot map, so each write recomposes the
    // chips.
    val progressByLesson = remember { mutableStateMapOf<Int, JSONObject>() }
    var loading by remember { mutableStateOf(true) }
    val locale = m.locale
    // Restarts whenever the unit, locale or retry counter changes, and restarting cancels a loop
    // still in progress. The old lessons stay visible while loading, so the skeleton only appears
    // when the list is empty.
    LaunchedEffect(unit, locale, retryCount) {
        loading = true
        error = null
        try {
            val items = mutableListOf<JSONObject>()
            var page = 1
            // Example: with total 120 and page size 50, pages 1, 2 and 3 bring the count to 50,
            // 100 and 120, and 120 >= 120 stops the loop. An empty page also stops it. A missing
            // total reads as 0, so the loop ends after page 1.
            while (true) {
                val response = m.api.request(contentPath("units/${unit.optInt("id")}/courses", mapOf(
                    "translation" to m.translation,
                    "category" to unit.str("catalog_category", "system"),
                    "tag" to unit.str("catalog_tag"),
                    "page_size" to "50", "page" to page.toString(),
                )))
                val pageItems = response.objects("items")
                items += pageItems
                if (pageItems.isEmpty() || items.size >= response.optInt("total")) break
                page += 1
            }
            // The list is replaced only after every page has arrived, so a failed load keeps the
            // previous lessons. Each successful load resets expansion to the first lesson, or to
            // -1 when the unit has none.
            lessons = items
            expandedId = items.firstOrNull()?.optInt("id") ?: -1
        } catch (cause: Exception) {
            // Rethrowing lets a restart or a disposed composition cancel the effect without
            // showing an error. Other failures store their message, or a general one when it is
            // null.
            if (cause is CancellationException) throw cause
            error = cause.message ?: "Request failed. Please retry."
        } finally {
            // Runs on success, failure and cancellation alike, so loading always ends false.
            loading = false
        }
    }
    // Refetches each time the expanded lesson changes or the page becomes active again. Failures
    // are swallowed, so the chip keeps its previous value or stays hidden.
    LaunchedEffect(expandedId, active) {
        if (!active) return@LaunchedEffect
        if (expandedId > 0) try {
            progressByLesson[expandedId] = m.api.request("/api/app/v1/me/courses/$expandedId/progress")
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {}
    }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { backdrop.setOrigin(it.positionInRoot()) }
                .drawWithContent {
                    backdropLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(backdropLayer)
                }
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 66.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Order is zero-padded to two digits, so order 3 reads "Unit 03".
                    val unitNumber = m.format("Unit {0}", String.format("%02d", unit.optInt("order")))
                    Text("$unitNumber · ${unit.str("english_title", unit.str("title"))}",
                        fontFamily = Nunito, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(unit.str("title"), color = Colors.muted, fontSize = 14.sp,
                            fontWeight = FontWeight.Medium, lineHeight = 18.sp)
                        // Lesson-count badge.
                        Text(m.text("{count} lessons", lessons.size),
                            Modifier.background(Colors.sky, CircleShape).padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Colors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            fontFamily = Sans, lineHeight = 15.sp,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
                    }
                }
                // Retry bumps the counter that keys the loading effect.
                ErrorNotice(error, { retryCount += 1 })
                // The skeleton shows only while the first load is still empty. The "No courses"
                // text shows only after a load finished with no lessons and no error.
                if (loading && lessons.isEmpty()) { Skeleton() }
                if (!loading && lessons.isEmpty() && error == null) { Text(m.tr("暂无课程", "No courses"), color = Colors.muted) }
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    for (lesson in lessons) {
                        val lid = lesson.optInt("id")
                        val isCurrent = expandedId == lid
                        // Title grows from 19 to 23 sp while the lesson is expanded.
                        val titleSize by animateFloatAsState(if (isCurrent) 23f else 19f,
                            tween(240), label = "lesson title size")
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
                            modifier = Modifier.drawBehind {
                                // Line linking this lesson's badge to the next one; none after the last lesson.
                                if (lessons.lastOrNull()?.optInt("id") != lid) {
                                    val x = 19.dp.toPx()
                                    drawLine(Colors.line, Offset(x, 62.dp.toPx()), Offset(x, size.height + 16.dp.toPx()),
                                        strokeWidth = 2.dp.toPx())
                                }
                            }) {
                            // Outer 38dp circle, bordered only when current. Its 4dp inner padding
                            // leaves the 30dp filled circle holding the order number.
                            Box(Modifier.padding(top = 24.dp).size(38.dp).background(Color(0xFFF4FAFF), CircleShape)
                                .then(if (isCurrent) Modifier.border(1.5.dp, Colors.blue.copy(alpha = 0.5f), CircleShape) else Modifier).padding(4.dp),
                                contentAlignment = Alignment.Center) {
                                Box(Modifier.size(30.dp).background(if (isCurrent) Colors.blue else Colors.sky, CircleShape), contentAlignment = Alignment.Center) {
                                    Text(String.format("%02d", lesson.optInt("order")), color = if (isCurrent) Color.White else Colors.muted,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, textAlign = TextAlign.Center,
                                        lineHeight = 16.sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
                                }
                            }
                            Column(Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(22.dp))
                                .background(
                                    Brush.linearGradient(
                                        if (isCurrent) listOf(Color(0xFFEFF9FF), Color(0xFFF7FBFF)) else listOf(Color.White, Color.White),
                                    ),
                                    shape = RoundedCornerShape(22.dp),
                                )
                                .drawBehind {
                                    if (isCurrent) {
                                        // Warm glow centred on the card's top-right corner, with a
                                        // radius of 48% of the longer side; a 300×200 px card
                                        // gives 144 px.
                                        drawRect(Brush.radialGradient(
                                            listOf(Color(0x80FFF7DC), Color.Transparent),
                                            center = Offset(size.width, 0f),
                                            radius = 0.48f * max(size.width, size.height),
                                        ))
                                    }
                                }
                                .border(1.dp, if (isCurrent) Color(0xFFCFE7F8) else Colors.line, RoundedCornerShape(22.dp))
                                .padding(16.dp)
                            , verticalArrangement = Arrangement.spacedBy(18.dp)) {
                                // Collapsed rows lead with a thumbnail; the expanded row shows a larger
                                // illustration at the end.
                                val art = "/illustrations/courses/course-${lid}-v${if (lid == 57) 2 else 1}.png"
                                // The whole header toggles: tapping the expanded lesson collapses
                                // all to -1, and tapping another lesson makes it the only expanded
                                // one.
                                Row(Modifier.fillMaxWidth().clickable { expandedId = if (isCurrent) -1 else lid },
                                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // The art path uses version 2 only for lesson id 57 and
                                    // version 1 for every other lesson.
                                    if (!isCurrent) Artwork(art, Modifier.size(54.dp, 64.dp))
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                        // Word count is appended after three spaces only when the
                                        // field exists; otherwise nothing is added.
                                        val wordCount = if (lesson.has("word_count"))
                                            m.format("   {0} words", lesson.optInt("word_count")) else ""
                                        Text(m.format("Lesson {0}", String.format("%02d", lesson.optInt("order"))) + wordCount,
                                            color = Colors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
                                        Text(lesson.str("english_title", lesson.str("title")),
                                            fontFamily = Nunito, fontSize = titleSize.sp, fontWeight = FontWeight.Bold)
                                        Text(lesson.str("title"), color = Colors.muted, fontSize = 12.sp,
                                            fontWeight = FontWeight.Medium, lineHeight = 15.sp)
                                        // Progress chip, shown only once the lesson or one of its modules
                                        // has been started.
                                        progressByLesson[lid]?.let { progress ->
                                            val started = progress.optBoolean("complete") || progress.objects("modules")
                                                .any { it.optBoolean("complete") || it.optInt("listened_seconds") > 0 }
                                            // "Started" means the lesson is complete, or any
                                            // module is complete or has listened seconds above 0.
                                            // The label reads "Completed" only for a complete
                                            // lesson, and otherwise "In progress".
                                            if (started) Text(m.text(if (progress.optBoolean("complete")) "Completed" else "● In progress"),
                                                Modifier.background(Colors.sky, CircleShape).padding(6.dp),
                                                color = Colors.blue, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                                lineHeight = 12.sp)
                                        }
                                    }
                                    if (isCurrent)
                                        Artwork(art, Modifier.size(76.dp, 90.dp))
                                }
                                // Expands and shrinks from the top edge, so the link slides out
                                // beneath the header while fading.
                                AnimatedVisibility(isCurrent,
                                    enter = expandVertically(tween(240, easing = CubicBezierEasing(0.25f, 0.8f, 0.25f, 1f)),
                                        expandFrom = Alignment.Top) + fadeIn(tween(160)),
                                    exit = shrinkVertically(tween(220, easing = CubicBezierEasing(0.25f, 0.8f, 0.25f, 1f)),
                                        shrinkTowards = Alignment.Top) + fadeOut(tween(120))) {
                                    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                                        Text(m.text("Open lessons"), color = Colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.fillMaxWidth().clickable {
                                                // Passes the full loaded list along with the chosen
                                                // lesson.
                                                open(lesson, Modules.first().first, lessons)
                                            })
                                        unitLessonAnimatedContent(open, lesson, lessonsState, progressByLesson, lid, m)(this@AnimatedVisibility)
                                    }
                                }
                            }
                        }
                    }
                }
                // Footer sits inside the scrolling column after the last lesson.
                Footer(m)
        }
        // A 76dp fade from 96% to fully transparent background softens content scrolling under the
        // back button. It is drawn after the column, so it lies on top.
        Box(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().height(76.dp).background(Brush.verticalGradient(
                0f to Colors.bg.copy(alpha = 0.96f), .38f to Colors.bg.copy(alpha = 0.78f),
                .72f to Colors.bg.copy(alpha = .32f), 1f to Colors.bg.copy(alpha = 0f),
            )),
        )
        // Drawn last, above the fade. It receives the backdrop fed by the content layer.
        GlassBackButton(backdrop, m.text("Back"), Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 4.dp), back)
    }
}
