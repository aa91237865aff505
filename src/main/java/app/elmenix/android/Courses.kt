/*
 * Renders the course catalog screen for system or extension courses and builds the content API
 * paths. The topic lives on the shared AppModel, and the level is local state that is saved back
 * into m.catalogSelections. Together they form a cache key. That key also picks the saved scroll
 * offset, the cached list and the per-key load state. One LaunchedEffect fetches through m.catalog
 * whenever the key changes, a retry is asked for or another page is requested. The results then
 * drive the skeletons, the unit cards, the error notice, the empty state and the Load more button.
 */
package app.elmenix.android

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Held as a plain Int and turned into dp where the backdrop circle is sized.
 */
private val catalogIllustrationMaxSizeDp = 200
/**
 * Pushes the backdrop circle down from the centre of the illustration box.
 */
private val catalogIllustrationOffset = 40.dp
private val wholeCatalogCardShape = RoundedCornerShape(24.dp)

private const val AllTopics = ""

private val levelBorderShape = RoundedCornerShape(9.dp)
private val levelFontSize = 12.sp

/** Lesson modules: key to display name. */
internal val Modules = listOf(
    "dialogue" to "Dialogue",
    "vocabulary" to "Vocabulary",
    "grammar" to "Grammar",
    "explanation" to "Lesson explanation",
    "extension" to "Extra knowledge",
    "practice" to "Practice",
)

/** Local artwork shipped in the APK, one per lesson module in the order of [Modules]. */
internal val ModuleArt = listOf(
    R.drawable.module0,
    R.drawable.module1,
    R.drawable.module2,
    R.drawable.module3,
    R.drawable.module4,
    R.drawable.module5,
)

/**
 * Each key and value is form-encoded with URLEncoder in UTF-8, so spaces become '+', and the pairs
 * are joined with '&'. For example, "units" with mapOf("topic" to "Daily life") gives
 * "/api/app/v1/content/en/units?topic=Daily+life". With no params the path still ends in a bare
 * '?'.
 */
internal fun contentPath(path: String, params: Map<String, String> = emptyMap()): String {
    val query = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
    return "/api/app/v1/content/en/$path?$query"
}

/** Course catalog for system or extension courses, with topic and level filters. */
@Composable
internal fun Catalog(m: AppModel, extension: Boolean, open: (JSONObject) -> Unit) {
    val category = if (extension) "extension" else "system"
    // Restores the saved level only when it was saved under the current topic, and otherwise
    // starts at "All". Because it is keyed on extension, switching between system and extension
    // re-reads the saved selection.
    val level = remember(extension) { mutableStateOf(m.catalogSelections[category]?.takeIf { it.second == m.catalogTopic }?.first ?: "All") }
    val topic = m.catalogTopic
    // Names the dropdown that is open, "topic" or "level", so opening one closes the other. The
    // LaunchedEffect below closes both whenever the topic changes.
    val openFilter = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(topic) {
        openFilter.value = null
    }

    // Remembers the chosen level for this category and topic.
    SideEffect {
        val previous = m.catalogSelections[category]?.takeIf { it.second == topic }
        // Writes only when there is no entry for the current topic or the level differs. This
        // avoids a map write on every recomposition.
        if (previous?.second != topic || previous.first != level.value) {
            m.catalogSelections[category] = level.value to topic
        }
    }
    // Scroll offset and loaded list are kept per category, locale, topic and level.
    val cacheKey = "$category|${m.locale}|$topic|${level.value}"
    // Starts at the offset saved for this key. The DisposableEffect writes the offset back when
    // the key changes or the screen leaves composition.
    val listState = remember(cacheKey) { ScrollState(m.catalogScroll[cacheKey] ?: 0) }
    DisposableEffect(cacheKey, listState) {
        CatalogScrollDisposable(m, cacheKey, listState)
    }

    // A cached entry is only used when the cache reports it as fresh. Otherwise the screen starts
    // empty and in the loading state.
    val shown = remember(cacheKey) { m.catalogCache.peek(cacheKey).takeIf { m.catalogCache.fresh(cacheKey) } }
    var units by remember(cacheKey) { mutableStateOf(shown?.units ?: emptyList()) }
    // Without a fresh entry, the tags and levels fall back to the model's per-category cache. This
    // keeps the filter options filled while the list reloads.
    var tags by remember(cacheKey) { mutableStateOf(shown?.tags ?: m.cachedCatalogTags(category)) }
    var loading by remember(cacheKey) { mutableStateOf(shown == null) }
    var error by remember(cacheKey) { mutableStateOf<String?>(null) }
    var reload by remember(cacheKey) { mutableIntStateOf(0) }
    // Total count reported by the server. It is compared with units.size to decide whether Load
    // more is shown.
    var expected by remember(cacheKey) { mutableIntStateOf(shown?.total ?: 0) }
    var levels by remember(cacheKey) { mutableStateOf(shown?.levels ?: m.cachedCatalogLevels(category, topic)) }
    var more by remember(cacheKey) { mutableIntStateOf(0) }
    // Reruns when the key changes or when the reload or more counter is bumped. Either counter
    // above zero is passed to m.catalog as a flag, and a key change resets both to zero.
    LaunchedEffect(cacheKey, reload, more) {
        // A fresh cached list stays on screen without the loading state.
        loading = more > 0 || reload > 0 || !m.catalogCache.fresh(cacheKey)
        error = null
        try {
            val result = m.catalog(cacheKey, category, m.translation, topic, level.value, reload > 0, more > 0)
            units = result.units
            tags = result.tags
            expected = result.total
            levels = result.levels
            // If the selected level is not among the reported levels, it is reset to All. That
            // changes the key and starts a new load. For example, C2 with levels [A1, A2] moves
            // the key from "...|C2" to "...|All".
            if (level.value != "All" && level.value !in levels) {
                level.value = "All"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Request failed. Please retry."
        } finally {
            // Runs on success, failure and cancellation alike, so the loading state never stays
            // set after the effect ends.
            loading = false
        }
    }
    val catalogLevels = levels.toSet()

    // Bottom padding keeps the last items clear of the floating tab bar.
    val inset = LocalFloatingTabInset.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(listState).padding(bottom = inset),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content is capped at 650dp and centred by the outer Column on wide screens.
        Column(
            modifier = Modifier.widthIn(max = 650.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text =
                        m.tr(
                            if (extension) "拓展课程" else "系统课程",
                            if (extension) "Extension courses" else "System courses",
                        ),
                    color = Color(0xFF152C4B),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Nunito,
                )
                Text(
                    text = m.tr("真实话题，实用表达，探索精彩世界。", "Real-life topics. Useful words. A world to explore."),
                    color = Color(0xFF8296AB),
                    fontSize = 16.sp,
                    lineHeight = 23.sp,
                )
            }
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keys are the topic values stored in m.catalogTopic. Labels come from m.text, so
                // "Everyday" is shown as Daily and "Workplace" as Business.
                val options =
                    listOf(
                        AllTopics to m.text("All"),
                        "Travel" to m.text("Travel"),
                        "Kids" to m.text("Kids"),
                        "Everyday" to m.text("Daily"),
                        "Workplace" to m.text("Business"),
                    )
                val topicLabel = m.tr("课程主题", "Course topic")
                val topicLabelValue = options.firstOrNull { it.first == topic }?.second ?: m.text("All")
                // Only topics present in the loaded tags are offered, along with the AllTopics entry.
                // Picking a topic updates the shared model topic and resets the level to All.
                CatalogFilter(topicLabel, topicLabelValue, topic, options.filter { it.first == AllTopics || it.first in tags }, Modifier.weight(1f), openFilter.value == "topic", { openFilter.value = if (it) "topic" else null }) {
                    m.catalogTopic = it
                    level.value = "All"
                }

                val allLevelsText = m.tr("全部级别", "All levels")
                // Only levels that the loaded catalog reports are offered.
                val availableLevels = listOf("Pre-A1", "A1", "A2", "B1", "B2", "C1", "C2").filter { it in catalogLevels }
                // Only the label changes ("Pre A1"); the key passed back on selection stays
                // "Pre-A1".
                val levelOptions = listOf("All" to allLevelsText) + availableLevels.map { it to it.replace("Pre-A1", "Pre A1") }
                val levelLabel = m.tr("课程级别", "CEFR Level")
                // Falls back to the raw value when the level is not in the offered list, for
                // example before the levels have loaded.
                val levelLabelValue = levelOptions.firstOrNull { it.first == level.value }?.second ?: level.value
                CatalogFilter(levelLabel, levelLabelValue, level.value, levelOptions, Modifier.weight(1f), openFilter.value == "level", { openFilter.value = if (it) "level" else null }) { level.value = it }
            }

            // Two placeholder cards stand in while the first page loads.
            if (loading && units.isEmpty()) repeat(2) { CatalogSkeleton() }
            units.forEach { unit ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(wholeCatalogCardShape).background(Color.White).border(1.dp, Colors.line, wholeCatalogCardShape).clickable { withCatalogTags(open, unit, category, topic) },
                ) {
                    Box(modifier = Modifier.fillMaxWidth().height(180.dp).clip(RectangleShape).background(Brush.linearGradient(listOf(Color(0xFFE3F6FF), Color(0xFFF3FBFF)))), contentAlignment = Alignment.Center) {
                        // A translucent circle sits behind the illustration and is shifted down by
                        // catalogIllustrationOffset.
                        Box(modifier = Modifier.size(catalogIllustrationMaxSizeDp.dp).offset(y = catalogIllustrationOffset).background(Color(0xFFC9EFFC).copy(alpha = 0.65f), CircleShape))
                        Artwork(unit.optJSONObject("illustration")?.str("url"), Modifier.fillMaxSize().padding(24.dp), true)

                        Text(
                            text = unit.str("level"),
                            modifier =
                                Modifier.align(Alignment.TopStart).padding(16.dp).background(Color.White.copy(alpha = 0.8f), levelBorderShape).border(1.dp, Color.White, levelBorderShape).padding(horizontal = 10.dp, vertical = 8.dp),
                            fontSize = levelFontSize,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Zero-pads the order to two digits, so order 3 shows "03" and a
                            // missing order shows "00".
                            Text(text = m.format("Unit {0}", "%02d".format(unit.optInt("order"))), modifier = Modifier.alignByBaseline(), color = Color(0xFF54809A), fontSize = 15.2.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Nunito)
                            Text(text = unit.str("english_title", unit.str("title")), modifier = Modifier.weight(1f).alignByBaseline(), color = Color(0xFF20384B), fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp, fontFamily = Nunito)
                        }
                        Text(text = unit.str("title"), color = Colors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The lesson count is the length of course_ids, or 0 when the array is
                        // absent.
                        Text(text = m.format("{0} lessons", unit.optJSONArray("course_ids")?.length() ?: 0), modifier = Modifier.padding(top = 4.dp), color = Colors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(text = m.text("Start learning"), modifier = Modifier.weight(1f), color = Color(0xFF52758A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Box(
                                modifier =
                                    Modifier.size(42.dp, 46.dp).background(Color(0xFFB9CFDF), RoundedCornerShape(13.dp)).padding(bottom = 4.dp).background(Brush.verticalGradient(listOf(Color.White, Color(0xFFF3F8FC))), RoundedCornerShape(13.dp)).border(1.dp, Colors.line, RoundedCornerShape(13.dp)),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Outlined.ArrowForward, null, Modifier.size(19.dp), tint = Colors.ink) }
                        }
                    }
                }
            }
            // A single skeleton sits below the existing cards while another page loads.
            if (loading && units.isNotEmpty()) CatalogSkeleton()
            // Retry reloads from scratch when nothing is shown yet, and otherwise retries the next
            // page.
            ErrorNotice(error, { if (units.isEmpty()) reload++ else more++ })
            // The empty state is only shown once loading has finished without an error.
            val emptyState = !loading && error == null && units.isEmpty()
            if (emptyState) {
                // The reset callback clears the topic, returns the level to All and closes any
                // open dropdown.
                CatalogEmptyState(m, topic.isNotEmpty() || level.value != "All", {
                    m.catalogTopic = ""
                    level.value = "All"
                    openFilter.value = null
                })
            }
            // Shown only when the server's total is larger than the list, for example 12 of 24,
            // and no load is running.
            if (units.size < expected && !loading) Action(m.tr("加载更多", "Load more"), { more++ }, secondary = true, icon = null)
            Footer(m)
        }
    }
}
