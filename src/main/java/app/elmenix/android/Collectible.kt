/*
 * Draws one collectible reward as a glass display ball with its artwork and a name pedestal, in a
 * plain or a featured (spotlit cabinet) style. Ownership comes from the reward's id being a key of
 * the model's "owned" rewards. Two endless transitions drive the look. One feeds the idle pose
 * applied only to non-featured artwork. The other yields light, which for a featured, unowned item
 * sets desaturation, darkening, artwork alpha and the pedestal.
 */
package app.elmenix.android

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import org.json.JSONObject

@Composable fun Collectible(m: AppModel, item: JSONObject, modifier: Modifier = Modifier, featured: Boolean = false) {
  // A null rewards object or a missing "owned" object yields null, which compares unequal to true,
  // so the item counts as not owned.
  val owned = m.rewards?.optJSONObject("owned")?.has(str(item, "id")) == true
  // Runs 0 to 1 linearly every 6.4 s, with the first cycle delayed by 0.8 s.
  val phase = rememberInfiniteTransition("preview-pose").animateFloat(0f, 1f, infiniteRepeatable(tween(6400, easing = LinearEasing), initialStartOffset = StartOffset(800)), label = "idle")
  val pose = previewPose(phase.value)
  val transition = rememberInfiniteTransition("cabinet-light")
  // Runs 0 to 4 over 4 s, so one unit per second, and then restarts.
  val glimpse = transition.animateFloat(0f, 4f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "glimpse")
  // 未拥有的单品每 4 秒亮一次: 3..3.25 渐亮, 保持到 3.75, 再渐暗
  val light = if (!owned && featured) when {
    glimpse.value <= 3f -> 0f
    glimpse.value < 3.25f -> ((1 - cos((glimpse.value - 3f) * PI / .25)) / 2).toFloat()
    glimpse.value <= 3.75f -> 1f
    else -> ((1 + cos((glimpse.value - 3.75) * PI / .25)) / 2).toFloat()
  } else 1f
  // 去饱和矩阵; 未拥有的单品再按 light 整体压暗
  val silhouette = ColorMatrix()
  // Saturation equal to light: 0 gives grey, and 1 leaves colours unchanged.
  silhouette.setToSaturation(light)
  if (featured && !owned) {
    // Indices 4, 9 and 14 are the constant offsets of the red, green and blue rows in the 4x5
    // matrix, on a 0..255 scale. At light 0, d = -0.35 * 255 = -89.25, which darkens each channel.
    // At light 1, d is 0.
    val d = (1 - light) * -.35f * 255f
    silhouette.values[4] = d; silhouette.values[9] = d; silhouette.values[14] = d
  }
  Box(modifier, contentAlignment = Alignment.TopCenter) {
    // 单品展柜聚光灯
    if (featured) {
      Canvas(Modifier.fillMaxSize().blur(8.dp)) {
        // A trapezoid beam from the middle 28% of the top edge widens to the full bottom width,
        // fading downward under an 8 dp blur.
        val beam = Path().apply { moveTo(size.width * .36f, 0f); lineTo(size.width * .64f, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
        drawPath(beam, Brush.verticalGradient(listOf(Color(0x40ffe4a3), Color.Transparent)))
      }
      // 台面高光
      Box(Modifier.padding(top = 3.dp).size(width = 46.dp, height = 4.dp).background(Color(0xfffffbe9), RoundedCornerShape(3.dp)))
    }
    // The negative spacing pulls the pedestal up 4 dp so it overlaps the ball.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(-4.dp), modifier = Modifier.padding(top = if (featured) 40.dp else 0.dp)) {
      Box(
        Modifier.size(if (featured) 120.dp else 100.dp).background(Brush.linearGradient(if (featured)
          listOf(Color(0x1ce8faff), Color(0x089ecbdf), Color(0x267db9d3)) else listOf(Color.White, Color(0xfff4fcff), Color(0xffd5edf4), Color(0xffb8dce9))), CircleShape).border(1.dp, Color(0x66b9e4f0), CircleShape),
      ) {
        // Featured artwork fades between 0.35 and 1 alpha in step with light.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (featured) .35f + light * .65f else 1f; renderEffect = null }) {
        // 非单品时套用待机姿态
        Artwork(str(item, "image"), Modifier.fillMaxSize().padding(if (featured) 12.dp else 9.dp).graphicsLayer { if (!featured) { translationY = pose[0].dp.toPx(); rotationZ = pose[1]; scaleX = pose[2]; scaleY = pose[3]; transformOrigin = TransformOrigin(.5f, .86f) } }, colorFilter = if (featured && !owned) ColorFilter.colorMatrix(silhouette) else null)
        }
        // 玻璃折光
        Canvas(Modifier.fillMaxSize().padding(6.dp)) { drawArc(Color.White.copy(alpha = if (featured) .44f else .9f), 187f, 137f, useCenter = false, style = Stroke(width = 2.dp.toPx())) }
      }
      // The pedestal gets the same light value as the artwork.
      Pedestal(m.localized(item, "name"), Modifier.width(if (featured) 108.dp else 92.dp), light)
    }
    if (!owned) {
      // The lock badge sits in the top-end corner. In featured mode it is moved down and inward so
      // it sits beside the ball rather than in the spotlight area.
      Row(Modifier.align(Alignment.TopEnd).padding(top = if (featured) 28.dp else 0.dp, end = if (featured) 10.dp else 0.dp).background(Color(0xff233b50), CircleShape).border(1.dp, Color(0x6691a8bb), CircleShape).padding(horizontal = if (featured) 6.dp else 9.dp, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Lock, null, modifier = Modifier.size(if (featured) 10.dp else 12.dp), tint = Color(0xffd7e4ed))
        Text(m.tr("未解锁", "Locked"), color = Color(0xffd7e4ed), fontSize = if (featured) 10.sp else 12.sp, lineHeight = if (featured) 12.sp else 14.sp, fontFamily = Sans)
      }
    }
  }
}
