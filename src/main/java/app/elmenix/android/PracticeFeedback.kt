/*
 * Draws animated answer feedback on a practice cell in Compose. rememberPracticeFeedbackTime
 * supplies a clock that runs from 0 to 2.1 seconds each time its inputs change, and both modifiers
 * take that value as elapsed. practiceCellFeedback paints the cell behind and around its content:
 * a frost effect for feedback 1, or a bounce and a sweeping shine for feedback 2. Feedback 0 gets
 * a plain white cell with a grey border. practiceSuccessBurst draws particles over the content,
 * and only for feedback 2.
 */
package app.elmenix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceIn

@Composable
fun rememberPracticeFeedbackTime(feedback: Int, key: Int): State<Float> {
    // Starts at 2.1, the end of the timeline, so a first composition with feedback 0 draws no
    // animation.
    val time = remember { Animatable(2.1f) }
    // Any change to feedback or key restarts the effect and cancels a running animation, so a new
    // key replays the same feedback.
    LaunchedEffect(feedback, key) {
        if (feedback == 0) {
            time.snapTo(2.1f)
        } else {
            time.snapTo(0f)
            // Linear over 2100 ms, so the value equals seconds elapsed; after 360 ms it reads
            // 0.36.
            time.animateTo(2.1f, tween(2100, easing = LinearEasing))
        }
    }
    return time.asState()
}

fun Modifier.practiceCellFeedback(feedback: Int, elapsed: Float): Modifier = drawWithContent {
    val radius = CornerRadius(10.dp.toPx())
    val w = size.width
    val h = size.height
    // Half-sine bump for feedback 2 only: 0 at elapsed 0, 1 at 0.18, back to 0 at 0.36. Otherwise
    // it is 0, so there is no lift or scale.
    val v = if (feedback == 2 && elapsed < 0.36f) sin((elapsed / 0.36f) * PI).toFloat() else 0f
    translate(top = -3.dp.toPx() * v) {
        withTransform({
            val s = 1f + 0.06f * v
            scale(s, s, center)
        }) {
            val colors = when (feedback) {
                1 -> listOf(Color.White, Color(0xFFBFEBFB), Color(0xFF8BD4F2), Color(0xFFE9FBFF))
                2 -> listOf(Color(0xFFEDFFF7), Color(0xFFB5F1D7), Color(0xFF8BDFBC), Color(0xFFCEF9E6))
                else -> listOf(Color.White, Color.White)
            }
            if (feedback != 0) {
                // Soft halo built from stacked translucent rounded rects
                val glow = if (feedback == 2) Color(0xFF76DCAA) else Color(0xFF79CFF7)
                // Five rects, each 3.5% opaque, grow by t dp per side. Inner areas overlap up to
                // five times while the outer ring gets one layer, which gives a fading halo.
                for (t in 5 downTo 1) {
                    drawRoundRect(
                        color = glow.copy(alpha = 0.035f),
                        topLeft = Offset(-t.dp.toPx(), -t.dp.toPx()),
                        size = Size(w + t.dp.toPx() * 2, h + t.dp.toPx() * 2),
                        cornerRadius = CornerRadius(radius.x + t.dp.toPx())
                    )
                }
                // Darker copy shifted 2dp down behind the fill, so it shows as a bottom edge.
                drawRoundRect(
                    color = if (feedback == 2) Color(0xFF3DA57D) else Color(0xFF55A6CE),
                    topLeft = Offset(0f, 2.dp.toPx()),
                    size = Size(w, h),
                    cornerRadius = radius
                )
            }
            // The fill is drawn before drawContent so the content sits on it; the borders below
            // draw over the content.
            drawRoundRect(Brush.linearGradient(colors), cornerRadius = radius)
            this@drawWithContent.drawContent()
            drawRoundRect(
                color = when (feedback) { 1 -> Color(0xFF6CBCDF); 2 -> Color(0xFF44B98D); else -> Color(0xFFCBDFEA) },
                cornerRadius = radius,
                style = Stroke(1.dp.toPx())
            )
            if (feedback != 0) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.65f),
                    topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
                    size = Size(w - 4.dp.toPx(), h - 4.dp.toPx()),
                    cornerRadius = CornerRadius(9.dp.toPx()),
                    style = Stroke(2.dp.toPx())
                )
            }

            if (feedback == 1) {
                // Maps the first 0.45 s onto 0..1.
                val t = (elapsed / 0.45f).coerceIn(0f, 1f)
                // Vertical stretch that overshoots, then settles
                val sx = if (t < 0.65f) t / 0.65f * 0.9f + 0.15f else 1.05f - (t - 0.65f) / 0.35f * 0.05f
                scale(1f, sx, pivot = Offset(w / 2, 0f)) {
                    // Fades the frost in over the first third of t, reaching full opacity at about
                    // 0.15 s.
                    val m = min(1f, t * 3f)
                    drawRoundRect(
                        Brush.linearGradient(listOf(
                            Color.White.copy(alpha = 0.65f * m),
                            Color.Transparent,
                            Color.White.copy(alpha = 0.35f * m)
                        )),
                        cornerRadius = radius
                    )
                    // Two three-point cracks, one near the top-left and one from the right edge.
                    val crack = Path().apply {
                        moveTo(3.dp.toPx(), 10.dp.toPx()); lineTo(w * 0.35f, 4.dp.toPx()); lineTo(w * 0.45f, 16.dp.toPx())
                        moveTo(w - 2.dp.toPx(), h * 0.55f); lineTo(w * 0.65f, h * 0.80f); lineTo(w * 0.55f, h * 0.72f)
                    }
                    drawPath(crack, Color.White.copy(alpha = 0.85f * m), style = Stroke(1.5f.dp.toPx()))
                    // Jagged ice band across the full width, starting at y and reaching down by len
                    fun icicles(y: Float, len: Dp, brush: Brush) {
                        // Each pair is an x fraction of the width and a y fraction of len. The
                        // point at x 0.44 reaches the full len.
                        val pts = listOf(0f to 0f, 1f to 0f, 1f to .27f, .88f to .22f, .79f to .70f, .70f to .20f, .54f to .20f, .44f to 1f, .33f to .18f, .19f to .25f, .12f to .65f, 0f to .20f)
                        val p = Path().apply { pts.forEachIndexed { i, (x, yy) -> val px = x * w; val py = y + yy * len.toPx(); if (i == 0) moveTo(px, py) else lineTo(px, py) }; close() }
                        drawPath(p, brush, alpha = m)
                    }
                    // The bottom band starts 2.5dp above the cell bottom and hangs 11dp below it;
                    // its gradient spans h to h+11dp. The top band on the next line is shorter and
                    // flat white.
                    icicles(h - 2.5.dp.toPx(), 11.dp, Brush.verticalGradient(listOf(Color(0xFFD5F5FF), Color(0xFF77C9ED)), h, h + 11.dp.toPx()))
                    icicles(-2.5.dp.toPx(), 7.dp, SolidColor(Color.White.copy(alpha = 0.80f)))
                }
            }

            if (feedback == 2) {
                // Thick inner bevel stroke, drawn unchanged for the whole time feedback is 2.
                drawRoundRect(
                    Brush.linearGradient(listOf(Color.White.copy(alpha = 0.95f), Color.Transparent, Color(0x66238C67))),
                    topLeft = Offset(2.dp.toPx(), 2.dp.toPx()), size = Size(w - 4.dp.toPx(), h - 4.dp.toPx()), cornerRadius = CornerRadius(9.dp.toPx()), style = Stroke(4.dp.toPx())
                )
                val start = 0.12f
                // The shine starts at 0.12 s and lasts 0.85 s. It is skipped when t is exactly 0
                // or 1.
                val t = ((elapsed - start) / 0.85f).coerceIn(0f, 1f)
                if (t > 0f && t < 1f) {
                    // Diagonal shine sweeping across, clipped to the cell shape
                    withTransform({ clipPath(Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, this@drawWithContent.size), radius)) }) }) {
                        // Offset moves from -0.8w at t=0 to 1.4w at t=1, so the band enters from
                        // the left and leaves on the right.
                        val dx = w * (t * 2.2f - 0.8f)
                        translate(left = dx) {
                            rotate(20f, pivot = Offset(w * 0.35f, h / 2)) {
                                // Band is 0.7w wide and 1.6h tall; the extra height still covers
                                // the cell after the 20° tilt.
                                drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.95f * 0.85f), Color.Transparent), endX = w * 0.7f), topLeft = Offset(0f, -h * 0.3f), size = Size(w * 0.7f, h * 1.6f))
                            }
                        }
                    }
                }
            }
        }
    }
}

fun Modifier.practiceSuccessBurst(feedback: Int, elapsed: Float): Modifier = drawWithContent {
    drawContent()
    // Content is already drawn, so leaving here shows the cell without particles.
    if (feedback != 2 || elapsed >= 2.10f) return@drawWithContent
    repeat(36) { i ->
        val local = (elapsed - (i % 6) * 0.05f) / (if (i >= 18) 1.65f else 1.40f)
        val t = local.coerceIn(0f, 1f)
        if (t == 0f || t == 1f) return@repeat
        // Alpha rises to 1 by t=0.22, holds 0.95, then fades linearly from 1 at t=0.65 to 0.
        val alpha = when { t < 0.22f -> t / 0.22f; t < 0.65f -> 0.95f; else -> (1f - t) / 0.35f }
        // Scale grows from 0.35 to 1.10 by t=0.22, then shrinks to about 0.67 at t=1.
        val scale = when { t < 0.22f -> 0.35f + (t / 0.22f) * (1.10f - 0.35f); else -> 1.10f - (t - 0.22f) * 0.55f }
        // Deterministic pseudo-random spread per particle
        val rnd = (i * 13 % 37 + 1) / 38f
        // Starts between 8% and 92% of the width and drifts up to ±35dp sideways by t=1.
        val x = size.width * (0.08f + rnd * 0.84f) + (rnd - 0.5f) * 70.dp.toPx() * t
        // Starts 12–24dp down and rises 48–90dp, pulled back by 18dp·t². For i=0 at t=1 this gives
        // 12-48+18 = -18dp, above the cell.
        val y = (12 + (i % 5) * 3).dp.toPx() - (48 + (i * 17 % 43)).dp.toPx() * t + 18f.dp.toPx() * t * t
        // Translates first, then rotates and scales about the particle origin, so each shape is
        // drawn centred on 0,0. Even indices spin -190° and odd ones +220° over their life.
        withTransform({ translate(left = x, top = y); rotate((i * 23 % 60) + t * (if (i % 2 == 0) -190f else 220f), Offset.Zero); this.scale(scale, scale, Offset.Zero) }) {
            val long = i >= 18
            if (long) {
                // Particles 18–35 are ribbons 4–6dp wide and 10–14dp tall.
                val w = (if (i % 3 == 0) 6 else 4).dp.toPx(); val h = (if (i % 2 == 0) 14 else 10).dp.toPx()
                drawRoundRect((if (i % 2 == 0) Color(0xFF58CFA6) else Color(0xFFF3BD56)).copy(alpha = alpha), Offset(-w / 2, -h / 2), Size(w, h), cornerRadius = CornerRadius(1.dp.toPx()))
            } else {
                // Outer radius is 10.5dp or 8dp.
                val outer = (if (i % 3 == 0) 21 else 16).dp.toPx() / 2
                val p = Path().apply {
                    repeat(8) { k ->
                        val a = k * PI / 4; val r = if (k % 2 == 0) outer else outer * 0.23f
                        val px = (cos(a) * r).toFloat(); val py = (sin(a) * r).toFloat()
                        if (k == 0) moveTo(px, py) else lineTo(px, py)
                    }
                    close()
                }
                // Even indices are filled gold and odd ones are outlined blue.
                drawPath(p, (if (i % 2 == 0) Color(0xFFF2B52B) else Color(0xFF28ACEB)).copy(alpha = alpha), style = if (i % 2 == 0) Fill else Stroke(1.dp.toPx()))
            }
        }
    }
}
