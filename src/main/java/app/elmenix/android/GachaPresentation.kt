/*
 * Compose UI for a gacha draw: a pressable action button, a bottom-sheet wrapper that can refuse
 * dismissal, a per-frame clock, and a cosine keyframe interpolator that drive a result sheet and a
 * drawn capsule machine. gachaTime restarts at zero whenever its key changes, and its seconds
 * value is fed through gachaInterpolate keyframe lists into graphicsLayer transforms and Canvas
 * drawing, recomposing every frame. The machine takes its behaviour from the phase string:
 * "mixing" shakes the body, tumbles the balls and turns the knob, and "falling" drops a capsule
 * into the exit. GachaResult combines a one-shot spring pop-in, looping wobble and bounce cycles,
 * and a single confetti burst over its content inside a GachaSheet.
 */
package app.elmenix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Ticket icon sized in dp from the Int argument and tinted with a fixed gold-brown, whatever the
 * drawable's own colours are.
 */
@Composable
fun GachaTicket(size: Int) = Icon(painterResource(R.drawable.guide_ticket), null, Modifier.size(size.dp), Color(0xFF93620F))

/**
 * Full-width button in three palettes: style 1 dark navy, style 2 gold with brown text, and any
 * other value the blue default. Pressing sinks it onto its drawn shadow instead of showing a
 * ripple; an inactive button is dimmed to 0.55 alpha and cannot be clicked.
 */
@Composable
fun GachaAction(label: String, click: () -> Unit, active: Boolean = true, style: Int = 0, compact: Boolean = false, showIcon: Boolean = true, animated: Boolean = true) {
  // The same source is passed to clickable below, so pressed tracks real touches on the row;
  // indication is null, so lift is the only press feedback.
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  // lift animates between 0 and 3dp, and only while the button is pressed, active and animated.
  val lift by animateFloatAsState(if (pressed && active && animated) 3f else 0f, tween(160, easing = LinearOutSlowInEasing), label = "button press")
  val gradient = when (style) { 1 -> listOf(Color(0xFF172D4E), Color(0xFF172D4E)); 2 -> listOf(Color(0xFFFFDC7D), Color(0xFFFFD365)); else -> listOf(Color(0xFF159CF3), Color(0xFF159CF3)) }
  val shadow = when (style) { 1 -> Color(0xFF0C1B30); 2 -> Color(0xFFD99B08); else -> Color(0xFF087FC0) }
  // offset moves the whole row, shadow included, so the shadow top is drawn at 4 - lift dp to keep
  // it still on screen. At lift 3 it sits 1dp below the moved row, which is still 4dp below the
  // resting position. Inactive buttons use a fixed 2dp shadow.
  Row(Modifier.fillMaxWidth().offset(y = lift.dp)
    .drawBehind { drawRoundRect(shadow, topLeft = Offset(0f, (if (active) 4f - lift else 2f).dp.toPx()), size = size, cornerRadius = CornerRadius(14.dp.toPx())) }
    .alpha(if (active) 1f else 0.55f)
    .background(Brush.verticalGradient(gradient), RoundedCornerShape(14.dp))
    .clickable(interactionSource = source, indication = null, enabled = active, onClick = click)
    .heightIn(min = 44.dp)
    .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(if (style == 2) 16.dp else if (compact) 10.dp else 12.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
      Text(label, color = if (style == 2) Color(0xFF59400E) else Color.White, fontSize = if (style == 0) 17.sp else 16.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, textAlign = TextAlign.Center, lineHeight = 21.sp)
      // The else belongs to the inner if: compact shows the ticket drawable, otherwise style 0
      // gets the grid icon and the other styles the north-east arrow.
      if (showIcon) if (compact) Icon(painterResource(R.drawable.guide_ticket), null, Modifier.size(17.dp), tint = if (style == 2) Color(0xFF59400E) else Color.White)
        else Icon(if (style == 0) Icons.Outlined.GridView else Icons.Outlined.NorthEast, null, Modifier.size(17.dp), tint = if (style == 2) Color(0xFF59400E) else Color.White)
  }
}

// 底部抽屉（圆角 26、左右与底部各内缩 8dp）；locked 为 true 时不能下滑或点外部关闭。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GachaSheet(close: () -> Unit, locked: Boolean = false, color: Color = Color.White, content: @Composable () -> Unit) {
  // rememberUpdatedState lets the confirmValueChange lambda, which the sheet state captures once,
  // read the current locked value on later recompositions.
  val isLocked by rememberUpdatedState(locked)
  // While locked, only the move to Hidden is vetoed, so drags toward dismissal snap back.
  // skipPartiallyExpanded means the sheet opens straight to full height.
  val state = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !isLocked || it != SheetValue.Hidden })
  // The outside-tap dismissal is also ignored while locked, so close runs only when unlocked.
  ModalBottomSheet({ if (!locked) close() }, Modifier.padding(horizontal = 8.dp).padding(bottom = 8.dp), state, shape = RoundedCornerShape(26.dp), containerColor = color, dragHandle = null) {
    content()
  }
}

/**
 * Returns the seconds since the first frame after key last changed. remember(key) and
 * LaunchedEffect(key) both reset on a new key, so the clock restarts from 0. Reading floatValue
 * here recomposes the caller on every frame until it leaves composition.
 */
@Composable
private fun gachaTime(key: Any?): Float {
  val seconds = remember(key) { mutableFloatStateOf(0f) }
  LaunchedEffect(key) {
    // Taking the first frame's timestamp as the origin makes the returned time start at exactly 0.
    val start = withFrameNanos { it }
    while (true) withFrameNanos { seconds.floatValue = (it - start) / 1_000_000_000f }
  }
  return seconds.floatValue
}
/**
 * Eases between keyframes sorted by x, using a half-cosine curve. For example, with (0,0) and
 * (0.2,-5), a phase of 0.1 gives p 0.5 and (1 - cos(π/2))/2 = 0.5, so the result is -2.5. A phase
 * below the first x clamps to the first y, a phase beyond the last x returns the last y, and an
 * empty list throws from last().
 */
fun gachaInterpolate(phase: Float, points: List<Pair<Float, Float>>): Float {
  for (i in 1 until points.size) { if (phase <= points[i].first) {
    val (x1, y1) = points[i - 1]; val (x2, y2) = points[i]
    val p = ((phase - x1) / (x2 - x1)).coerceIn(0f, 1f); return y1 + (y2 - y1) * (1f - cos(p * Math.PI).toFloat()) / 2f }
  }
  return points.last().second
}

@Composable
fun GachaResult(m: AppModel, item: JSONObject, isNew: Boolean, close: () -> Unit, view: () -> Unit) {
  // Keying the clock by the item id restarts every looping animation and the confetti when a
  // different item is shown.
  val t = gachaTime(item.str("id"))
  val pop = remember { Animatable(0f) }
  val sound = rememberSound()
  // Runs once per entry into composition. The reveal sound plays when the soundEffects preference
  // is absent or true. The spring with damping 0.7 then carries pop from 0 to 1 and can briefly
  // overshoot 1.
  LaunchedEffect(Unit) { if (m.preferences.optBoolean("soundEffects", true)) sound.play(R.raw.reveal); pop.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 180f)) }
  // The tag wobble repeats every 1.6s and pivots on its bottom centre.
  val tagRotate = gachaInterpolate((t % 1.6f) / 1.6f, listOf(0f to 0f, .2f to -5f, .4f to 5f, .6f to -3f, .8f to 3f, 1f to 0f))
  // The figure's bounce starts after 0.55s and loops every 3.6s. At t = 1.27, for example, reveal
  // = 0.72 / 3.6 = 0.2. After keyframe .58 it rests for the remaining 42% of each cycle, about
  // 1.5s.
  val reveal = ((t - 0.55f).coerceAtLeast(0f)) % 3.6f / 3.6f
  val rotate = gachaInterpolate(reveal, listOf(0f to 0f, .08f to 0f, .17f to -6f, .26f to 6f, .35f to -5f, .44f to 4f, .52f to 0f, .58f to 0f, 1f to 0f))
  val lift = gachaInterpolate(reveal, listOf(0f to 0f, .08f to 2f, .17f to -7f, .26f to -3f, .35f to -5f, .44f to -2f, .52f to 1f, .58f to 0f, 1f to 0f))
  // squash peaks at 0.02 at keyframe .08, stretching scaleX by 2% and shrinking scaleY by 2% for a
  // landing squash.
  val squash = gachaInterpolate(reveal, listOf(0f to 0f, .08f to .02f, .17f to 0f, 1f to 0f))
  GachaSheet(close) {
    Box {
      Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // 顶部胶囊
        Text(m.tr("恭喜获得！", "Congratulations!"), Modifier.padding(top = 26.dp).graphicsLayer { rotationZ = tagRotate; transformOrigin = TransformOrigin(.5f, 1f) }
          .background(Color(0xFFFFF5D9), CircleShape).border(1.dp, Color(0xFFF6DFA5), CircleShape).padding(horizontal = 14.666667.dp, vertical = 8.dp), color = Color(0xFF92661E), fontSize = 15.333333.sp, fontWeight = FontWeight.Bold, fontFamily = Sans, lineHeight = 20.sp)
        // 徽章：外晕光 + 公仔多段落地动画
        Box(Modifier.size(146.66667.dp), Alignment.Center) {
          // Unbounded edge treatment lets the blurred glow spread past its padded box instead of
          // being cut off at its edges.
          Box(Modifier.matchParentSize().padding(16.dp).blur(20.dp, BlurredEdgeTreatment.Unbounded).background(Color(0xFFF1FAFF), CircleShape))
          Artwork(item.str("image"), Modifier.fillMaxSize().graphicsLayer {
            // As pop goes from 0 to 1, the scale grows from 0.45 to 1 and the swing tilt shrinks
            // from -12° to 0. alpha is coerced because the spring can overshoot. The pivot at 88%
            // height keeps the base roughly in place.
            val swing = -12f * (1f - pop.value)
            scaleX = (0.45f + pop.value * 0.55f) * (1f + squash); scaleY = (0.45f + pop.value * 0.55f) * (1f - squash)
            rotationZ = swing + rotate; translationY = lift.dp.toPx(); alpha = pop.value.coerceIn(0f, 1f); transformOrigin = TransformOrigin(.5f, .88f)
          })
        }
        Text(m.localized(item, "name"), fontSize = 25.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito, textAlign = TextAlign.Center, lineHeight = 30.sp)
        // The + binds inside the else branch, so only the repeat message gets the count. The count
        // falls back to 1 when rewards or counts is null, and org.json optInt gives 0 when the id
        // key is missing.
        Text(
          if (isNew) m.tr("已加入你的藏品展柜！", "Added to your collection!") else m.tr("又见面啦！现在拥有 ×", "Hello again! You now own ×") + (m.rewards?.optJSONObject("counts")?.optInt(item.str("id")) ?: 1),
          color = Colors.muted, fontSize = 15.sp, fontFamily = Sans, textAlign = TextAlign.Center, lineHeight = 20.sp
        )
        Box(Modifier.padding(top = 18.dp)) { GachaAction(m.tr("查看藏品", "View collection"), view) }
      }
      // The Canvas sits after the Column in the Box, so the confetti and sparkles are drawn above
      // the content.
      Canvas(Modifier.matchParentSize()) {
        val colors = listOf(Color(0xFFFFD268), Colors.blue, Color(0xFFF4AABF), Color(0xFF83D8CA))
        // 彩纸：36 片分 9 批错开落下，边落边转
        for (i in 0 until 36) { val delay = (i % 9) * 0.07f; val p = (t - delay) / 3.6f; if (p in 0f..1f) {
          // (i*37)%101 scatters pieces across the width: i=1 lands at 37% and i=3 at 111%101 =
          // 10%. A sine sway of ±18dp is added. y travels from 12dp above the top to 12dp below
          // the bottom. The last batch starts 0.56s late, so all confetti has finished by about
          // 4.16s and then stops drawing.
          val x = size.width * ((i * 37) % 101) / 100 + sin(p * 6f + i) * 18.dp.toPx(); val y = -12.dp.toPx() + (size.height + 24.dp.toPx()) * p
          // Each piece spins 480° over its fall from a per-index start angle. Its alpha stays at 1
          // until p = 0.75, then fades linearly to 0.
          rotate(480f * p + i * 27f, Offset(x, y)) { drawRoundRect(colors[i % colors.size].copy(alpha = min(1f, (1f - p) * 4f)), Offset(x - 3.dp.toPx(), y - 6.dp.toPx()), Size(6.dp.toPx(), 12.dp.toPx()), CornerRadius(2.dp.toPx())) }
        } }
        // Six four-point sparkles sit at 60° steps on an ellipse centred 200dp from the top, with
        // horizontal radius min(40% of the width, 140dp) and vertical radius 100dp. Control points
        // pulled to 0.2·s give the curved star shape. Sizes alternate 11.5 and 7.5dp, and alpha
        // pulses between 0.35 and 1.
        for (i in 0 until 6) { val a = i * Math.PI / 3; val cx = size.width / 2f + cos(a).toFloat() * min(size.width * .4f, 140.dp.toPx()); val cy = 200.dp.toPx() + sin(a).toFloat() * 100.dp.toPx(); val s = (if (i % 2 == 0) 11.5f else 7.5f).dp.toPx(); val path = Path().apply { moveTo(cx, cy - s); quadraticTo(cx + .2f * s, cy - .2f * s, cx + s, cy); quadraticTo(cx + .2f * s, cy + .2f * s, cx, cy + s); quadraticTo(cx - .2f * s, cy + .2f * s, cx - s, cy); quadraticTo(cx - .2f * s, cy - .2f * s, cx, cy - s); close() }; drawPath(path, Color(0xFFEAC15A).copy(alpha = abs(sin(2f * t + i)) * .65f + .35f)) }
      }
    }
  }
}

@Composable
fun NativeGachaMachine(m: AppModel, theme: JSONObject, phase: String, enabled: Boolean, draw: () -> Unit) {
  // Keying the clock by phase restarts the shake, tumble and drop timing at every phase change.
  val t = gachaTime(phase)
  val shaking = phase == "mixing"
  // While mixing, the body rocks ±2° with a 0.3s period.
  val swing = if (shaking) sin(t * Math.PI * 2 / 0.3).toFloat() * 2f else 0f
  // 180×253.33 is two-thirds of 270×380. Unbounded wrapContentSize with requiredSize lets the
  // inner box lay out at full size while the scale shrinks it to fit the smaller slot.
  Box(Modifier.size(180.dp, 253.33333.dp).wrapContentSize(unbounded = true)) {
    // 按 270×380 绘制后缩放到 2/3，摇动时绕底边摆动
    Box(Modifier.requiredSize(270.dp, 380.dp).graphicsLayer { scaleX = 2f / 3f; scaleY = 2f / 3f }.graphicsLayer { rotationZ = swing; transformOrigin = TransformOrigin(.5f, 1f) }) {
      Box(Modifier.offset(15.dp, 12.dp).size(240.dp, 345.dp)) {
        val brush = Brush.horizontalGradient(listOf(Color(0xFF3B5877), Color(0xFF263F5E)))
        val windowShape = RoundedCornerShape(10.dp, 10.dp, 38.dp, 38.dp)
        // 透明球仓：最多 8 枚藏品，摇动时翻滚
        Box(Modifier.offset(8.dp, 37.dp).size(224.dp, 160.dp).clip(windowShape).background(Brush.linearGradient(listOf(Color(0xFFF1FBFF), Color(0x80CCE9F3)))).border(5.dp, Color(0xFFC2E4ED), windowShape)) {
          // dp positions for up to eight balls in the 224×160 window. take(8) keeps every index
          // inside this list.
          val spots = listOf(2 to 78, 64 to 85, 127 to 77, 29 to 36, 93 to 30, 149 to 34, 69 to -5, 0 to -3)
          for ((index, entry) in theme.objects("items").take(8).withIndex()) {
            // The tumble cycles from 0 to 1 and back every 0.84s, staggered 0.06s per ball.
            val tumble = if (shaking) (1f - cos((t + index * 0.06f) * Math.PI / 0.42).toFloat()) / 2f else 0f
            val tint = listOf(Color(0xFFF5B5BB), Color(0xFF9ADDF0), Color(0xFFF9D66D))[index % 3]
            // At full tumble, odd-index balls shift 18dp right and even ones 12dp left. Every ball
            // also rises 32dp and turns 45°.
            Box(Modifier.offset((spots[index].first + 5 + (if (index % 2 == 1) 18 else -12) * tumble).dp, (spots[index].second - 32 * tumble).dp).size(64.dp).rotate(tumble * 45)
              .shadow(3.dp, CircleShape)
              .background(Brush.verticalGradient(0f to Color.White.copy(alpha = 0.8f), 0.48f to Color.White.copy(alpha = 0.8f), 0.5f to tint, 1f to tint), CircleShape)
              .border(2.dp, Color.White.copy(alpha = 0.6f), CircleShape), Alignment.Center) {
              Artwork(entry.str("image"), Modifier.size(51.dp).offset(y = (-3).dp))
            }
          }
          Box(Modifier.offset(17.dp, 8.dp).size(13.dp, 78.dp).rotate(16f).background(Color.White.copy(alpha = 0.65f), CircleShape))
        }
        // This dark cap is 4dp taller than the gradient cap drawn over it, which leaves a dark
        // lower rim.
        Box(Modifier.size(240.dp, 37.dp).shadow(6.dp, RoundedCornerShape(30.dp, 30.dp, 4.dp, 4.dp), ambientColor = Color(0x33216E97), spotColor = Color(0x33216E97)).background(Color(0xFF172D47), RoundedCornerShape(30.dp, 30.dp, 4.dp, 4.dp)))
        Box(Modifier.size(240.dp, 33.dp).background(brush, RoundedCornerShape(30.dp, 30.dp, 4.dp, 4.dp)), Alignment.Center) {
          Text(m.tr("小小惊喜", "LITTLE WONDERS"), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
        // The small lip is centred on the cap: 107.5 + 25/2 = 120, half of 240.
        Box(Modifier.offset(107.5.dp, (-9).dp).size(25.dp, 11.dp).background(Color(0xFFF4CE76), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)))
        // 机身
        Box(Modifier.offset(y = 190.dp).size(240.dp, 141.dp).shadow(6.dp, RoundedCornerShape(24.dp), ambientColor = Color(0x33216E97), spotColor = Color(0x33216E97)).background(Color(0xFF182E49), RoundedCornerShape(24.dp))) {
          Box(Modifier.size(240.dp, 134.dp).background(brush, RoundedCornerShape(24.dp)))
          Box(Modifier.offset(7.dp, 18.dp).size(5.dp, 98.dp).blur(3.dp).background(Color.White.copy(alpha = 0.25f), CircleShape))
          Text(buildAnnotatedString {
            withStyle(SpanStyle(Color.White)) { append("Say ") }
            withStyle(SpanStyle(Color(0xFFFFEDB5))) { append("Ya!") }
          }, Modifier.fillMaxWidth().offset(y = 12.dp), color = Color(0xFFFFEDB5), fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, textAlign = TextAlign.Center)
          Box(Modifier.offset(62.dp, 55.dp).size(5.dp, 24.dp).background(Color(0xFF142A42), RoundedCornerShape(3.dp)).border(1.5.dp, Color(0xFF839BB0), RoundedCornerShape(3.dp)))
          // 旋钮：点击抽取，摇动时转动
          Box(Modifier.offset(81.dp, 43.dp).size(49.dp).rotate(if (shaking) t / 1.2f * 360 else 0f).background(Color(0xFFFFF0BC), CircleShape).border(4.dp, Color(0xFFF2CE79), CircleShape).clickable(enabled = enabled, onClick = draw), Alignment.Center) {
            Box(Modifier.size(35.dp, 10.dp).rotate(-35f).shadow(2.dp, CircleShape).background(Color(0xFFFFFAF0), CircleShape))
          }
          Text(m.tr("转转交朋友", "TURN & MEET"), Modifier.offset(144.dp, 48.dp).size(35.dp, 40.dp), color = Color(0xFFE1F7FF), fontSize = 8.sp, letterSpacing = 1.sp, lineHeight = 10.sp)
          val slotShape = RoundedCornerShape(20.dp, 20.dp, 9.dp, 9.dp)
          // 出口：falling 阶段扭蛋落下并回弹
          Box(Modifier.offset(70.dp, 98.dp).size(100.dp, 36.dp).clip(slotShape).background(Color(0xFF152C43)).border(4.dp, Color(0xFF829CAF), slotShape), Alignment.TopCenter) {
            // progress reaches 1 after 0.55s of the current phase and then holds.
            val progress = (t / 0.55f).coerceAtMost(1f)
            // In falling, the capsule eases quadratically from -45dp to 0; progress 0.5, for
            // example, gives -11.25dp. After 65% progress, a sine bounce lifts it by up to 8dp,
            // peaking at 0.825. In any other phase it stays at -45dp, fully above the clipped
            // slot.
            val drop = if (phase == "falling") -45f * (1f - progress).pow(2) - (if (progress > 0.65f) sin((progress - 0.65f) / 0.35f * Math.PI).toFloat() * 8f else 0f) else -45f
            Box(Modifier.offset(y = drop.dp).size(29.dp).background(Brush.verticalGradient(0f to Color(0xFFFFF9C8), 0.48f to Color(0xFFFFF9C8), 0.5f to Color(0xFFFFCB55), 1f to Color(0xFFFFCB55)), CircleShape))
          }
        }
        // The foot is 15dp wider than the body and starts 7dp to its left, so it sticks out on
        // both sides.
        Box(Modifier.offset((-7).dp, 331.dp).size(255.dp, 14.dp).shadow(5.dp, CircleShape).background(Color(0xFF203954), CircleShape))
      }
    }
  }
}
