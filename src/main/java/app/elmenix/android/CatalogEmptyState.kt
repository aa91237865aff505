/*
 * Small private helpers for the course catalog screen: accessors that read or write Compose state
 * holders handed in by the caller, a setter that records a selection in the model, a tagging
 * helper for opened courses, a filter reset and a composable empty-result card. None of the
 * helpers own state; every holder and the model come from the caller. The card picks its wording
 * from hasFilters and calls back through onClear.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private fun catalogFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCatalogFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun catalogSearch(state: MutableState<String>): String = state.value
private fun catalogCategory(state: MutableState<String?>): String? = state.value
private fun catalogLevel(state: MutableState<String>): String = state.value
private fun catalogCourses(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun catalogTopics(state: MutableState<List<String>>): List<String> = state.value
private fun catalogLevels(state: MutableState<List<String>>): List<String> = state.value
/**
 * catalogPage, catalogPageIndex and catalogPageSize all return the same intValue, so the number
 * each yields depends only on which holder the caller passes in.
 */
private fun catalogPage(state: MutableIntState): Int = state.intValue
private fun catalogPageIndex(state: MutableIntState): Int = state.intValue
private fun catalogPageSize(state: MutableIntState): Int = state.intValue
private fun storeCatalogSelection(model: AppModel, key: String, value: String, catalogLevel: MutableState<String>) {
    // Stores the level current at call time paired with the value, so level "Beginner" and value
    // "x" put ("Beginner", "x") under key.
    model.catalogSelections[key] = catalogLevel.value to value
}

// Hands on a copy of the course tagged with the catalog category and topic it was opened from.
internal fun withCatalogTags(onOpen: (JSONObject) -> Unit, course: JSONObject, category: String, topic: String) {
    // The toString-and-parse round trip is needed because JSONObject.put changes the object in
    // place; without it the caller's course would gain the two tags, and an existing
    // catalog_category or catalog_tag key in the copy is replaced.
    onOpen(JSONObject(course.toString()).put("catalog_category", category).put("catalog_tag", topic))
}
private fun resetCatalogFilters(
    model: AppModel,
    catalogCategory: MutableState<String?>,
    catalogLevel: MutableState<String>,
) {
    // Returns every filter to its unfiltered value: no category, the "All" level and an empty
    // topic.
    catalogCategory.value = null
    catalogLevel.value = "All"
    model.catalogTopic = ""
}

@Composable
internal fun CatalogEmptyState(
    model: AppModel,
    hasFilters: Boolean,
    onClear: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFF3F9FF))))
            .border(1.dp, Colors.line, RoundedCornerShape(24.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).background(Color(0xFFE5F4FF), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Outlined.MenuBook, null, Modifier.size(28.dp), tint = Colors.blue)
        }
        // Title and body both switch on hasFilters, so an empty section reads differently from a
        // list that the filters emptied.
        Text(
            model.text(if (hasFilters) "No courses match these filters" else "No courses"),
            color = Colors.ink,
            fontSize = 20.sp,
            fontFamily = Nunito,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            model.text(
                if (hasFilters) "Try another topic or level, or explore all courses."
                else "There are no courses in this section yet. Please check back later.",
            ),
            color = Colors.muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            textAlign = TextAlign.Center,
        )
        // With no filters there is nothing to clear, so the button appears only when hasFilters is
        // true.
        if (hasFilters) {
            Action(model.text("View all courses"), onClear, Modifier.padding(top = 8.dp), filledPressedColor = true)
        }
    }
}
