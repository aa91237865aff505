/*
 * Lays out one lesson's modules as a grid of clickable tiles that fits the available width.
 * UnitLessonBox passes its arguments and its own BoxWithConstraintsScope to CoursesUnitBoxContent.
 * That function splits Modules into rows and draws each tile with art, a label and a status icon.
 * A tile is marked done by looking up the lesson's entry in the shared progress map under id.
 * Clicking a tile calls the supplied handler with the lesson, the module name and the lesson list
 * at click time.
 */
package app.elmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** Module tiles of one lesson, as content of the BoxWithConstraints that unitLessonAnimatedContent lays out. */
@Composable
internal fun BoxWithConstraintsScope.UnitLessonBox(
    open: (JSONObject, String, List<JSONObject>) -> Unit,
    lesson: JSONObject,
    lessons: MutableState<List<JSONObject>>,
    progress: SnapshotStateMap<Int, JSONObject>,
    id: Int,
    m: AppModel,
) = CoursesUnitBoxContent(m, lesson, progress, lessons, open, id, this)

/**
 * The scope arrives as a plain parameter, so the grid is sized by the enclosing box's maxWidth,
 * and id selects this lesson's entry in progress.
 */
@Composable
private fun CoursesUnitBoxContent(
    model: AppModel,
    lesson: JSONObject,
    progress: SnapshotStateMap<Int, JSONObject>,
    lessons: MutableState<List<JSONObject>>,
    onOpen: (JSONObject, String, List<JSONObject>) -> Unit,
    id: Int,
    boxScope: BoxWithConstraintsScope,
) {
        // The same gap feeds both the column count and the row spacing, so changing one without
        // the other breaks the fit.
        val gap = 10.dp
        // As many 110dp tiles per row as fit, at least one
        val columns = maxOf(1, ((boxScope.maxWidth + gap) / 110.dp).toInt())
        // For example, a maxWidth of 340dp gives (340 + 10) / 110 = 3.18, which truncates to 3
        // columns.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // chunked leaves the final row shorter when the module count is not a multiple of
            // columns, and the spacers at the end of the row fill that shortfall.
            Modules.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each Modules entry destructures into the name used for matching and the
                    // label shown under the art.
                    row.forEach { (name, label) ->
                        val open = remember(onOpen, lesson, name) {
                            {
                                // The lesson list is read when the tile is clicked, not when the
                                // lambda is remembered, so the handler gets the current list
                                // without lessons being a key.
                                onOpen(lesson, name, lessons.value)
                            }
                        }
                        // The first background shows only as a 3dp strip below the gradient,
                        // because the padding shrinks every later modifier. The border and the
                        // click area therefore cover the gradient face only.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(103.dp)
                                .background(
                                    Color(0xFFB9CFDF),
                                    RoundedCornerShape(13.dp),
                                )
                                .padding(bottom = 3.dp)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.White, Color(0xFFF3F8FC)),
                                    ),
                                    RoundedCornerShape(13.dp),
                                )
                                .border(1.dp, Colors.line, RoundedCornerShape(13.dp))
                                .clickable(onClick = open),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A missing progress entry, a missing module or an absent flag each
                            // make the comparison with true false. Reading the snapshot map during
                            // composition redraws the tile when progress changes.
                            val complete = progress[id]
                                ?.let { objects(it, "modules") }
                                ?.firstOrNull { str(it, "name") == name }
                                ?.optBoolean("complete") == true
                            // The icon has no content description and sits 9dp in from the
                            // top-right corner, green when complete and muted otherwise.
                            Icon(
                                if (complete) Icons.Outlined.CheckCircle else Icons.Outlined.ArrowForward,
                                null,
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(9.dp)
                                    .size(11.dp),
                                if (complete) Color(0xFF30B08F) else Colors.muted,
                            )
                            // The column is centred by the Box's contentAlignment, while the icon
                            // above is placed on its own.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // ModuleArt is indexed by position in Modules. Name comes from
                                // Modules, so a match is always found, and the first match wins
                                // for duplicate names.
                                Image(
                                    painterResource(ModuleArt[Modules.indexOfFirst { it.first == name }]),
                                    null,
                                    Modifier.size(40.dp),
                                )
                                // The label goes through model.text before display, and long
                                // labels wrap centred with a 15sp line height.
                                Text(
                                    model.text(label),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 15.sp,
                                )
                            }
                        }
                    }
                    // Weighted spacers hold the empty slots, so a short last row keeps the same
                    // tile width as full rows. With 7 modules and 3 columns, the last row gets 1
                    // tile and 2 spacers.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
}
