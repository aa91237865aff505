/*
 * Provides a loading placeholder for the course catalog card. The skeleton draws only fixed
 * shapes, taking no data.
 */
package app.elmenix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The same 24dp rounded shape is used for clip and border so the outline follows the clipped
 * corners.
 */
@Composable
internal fun CatalogSkeleton() {
    // image block + three title lines
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White)
            .border(1.dp, Colors.line, RoundedCornerShape(24.dp))
    ) {
        // A fixed 180dp box filled with Colors.sky stands in for the image.
        Box(Modifier.fillMaxWidth().height(180.dp).background(Colors.sky))
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The first bar is 0.8 of the padded width and the other two are 0.5. On 300dp that
            // gives 240dp, then 150dp twice.
            repeat(3) { i ->
                val frac = if (i == 0) 0.8f else 0.5f
                // CircleShape on a 16dp-tall bar rounds its ends into pills.
                Box(Modifier.fillMaxWidth(frac).height(16.dp).clip(CircleShape).background(Colors.line))
            }
        }
    }
}

