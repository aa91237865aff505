/*
 * Draws a collection display in Jetpack Compose: a framed showcase for one item, a horizontally
 * scrolling cabinet of items, and the small buttons that drive the cabinet. DisplayFrame runs a
 * five-second infinite clock that moves the artwork through keyframes and makes the stars twinkle,
 * then places a Pedestal label under the item's plate. Cabinet keeps autoplay and scroll direction
 * in remembered state. A LaunchedEffect nudges the LazyRow by a fixed step every five seconds and
 * reverses direction at either end. The CabinetControl buttons scroll by the same step or toggle
 * autoplay, and they skip the request while any scroll is running.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Pedestal(
    title: String,
    modifier: Modifier = Modifier,
    sepia: Float = 1f,
) {
    // Blends each colour pair by sepia clamped to 0..1, so 0 gives the first colour, 1 the second
    // and 0.5 their midpoint; values outside the range cannot over-shoot.
    fun color(from: Long, to: Long) = lerp(Color(from), Color(to), sepia.coerceIn(0f, 1f))
    // The same shape is used for the shadow and both backgrounds so all three share one outline.
    val shape = PedestalShape()
    // Two backgrounds are layered: the solid one fills the full 36dp, then the 3dp bottom padding
    // stops the gradient short, leaving a 3dp strip of the solid colour along the bottom edge.
    Box(
        modifier
            .height(36.dp)
            .shadow(4.dp, shape)
            .background(color(0xFFAAB9C0, 0xFFB59858), shape)
            .padding(bottom = 3.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        color(0xFFC1CBD0, 0xFFC9AB67),
                        color(0xFFE5ECEE, 0xFFF1DA9B),
                        color(0xFFDBE4E7, 0xFFE7CD8A),
                        color(0xFFC6D1D5, 0xFFC8A965),
                    ),
                ),
                shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // An 8dp-tall oval across the full width sits on top of the gradient at the top edge.
        Canvas(Modifier.fillMaxWidth().height(8.dp).align(Alignment.TopCenter)) {
            drawOval(
                Brush.verticalGradient(
                    listOf(color(0xFFF4F7F8, 0xFFFFF0C9), color(0xFFE5ECEE, 0xFFE7CD8A)),
                ),
            )
        }
        // Long titles wrap to at most two lines at 12sp inside the fixed 36dp height.
        Text(
            title,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
            color = color(0xFF7A8B96, 0xFF705322),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
fun DisplayFrame(m: AppModel, item: JSONObject) {
    val transition = rememberInfiniteTransition(label = "display")
    // t runs linearly from 0 to 5 over 5000 ms and then restarts, so it tracks elapsed seconds
    // within the cycle and drives both the pose and the star twinkle.
    val t by transition.animateFloat(
        0f,
        5f,
        infiniteRepeatable(tween(5000, easing = LinearEasing)),
        label = "pose",
    )
    // Cosine-eased interpolation between (time fraction, value) keyframes.
    fun pose(points: List<Pair<Float, Float>>): Float {
        // Normalises the clock to a 0..1 time fraction that matches the keyframe times.
        val p = t / 5f
        // Picks the first keyframe at or after p as the segment end; coercing to at least 1 makes
        // p = 0 (which matches index 0) use the first segment. Because the last keyframe sits at
        // 1f and p never exceeds 1, a match is always found.
        val end = points.indexOfFirst { it.first >= p }.coerceAtLeast(1)
        val a = points[end - 1]
        val b = points[end]
        // (1 - cos(pi * f)) / 2 runs from 0 to 1 with zero slope at both ends, so motion eases in
        // and out of each keyframe. For example, p = 0.06 lies halfway between .04 and .08, which
        // gives f = 0.5 and eased = 0.5, so rotation = -5 + 9 * 0.5 = -0.5.
        val eased = (1 - cos(Math.PI * ((p - a.first) / (b.first - a.first)))).toFloat() / 2
        return a.second + (b.second - a.second) * eased
    }
    // The wiggle occupies only the first 18% of the cycle (0.9 s), and the item then rests at 0
    // degrees for the remaining 4.1 s.
    val rotation = pose(
        listOf(0f to 0f, .04f to -5f, .08f to 4f, .13f to -2f, .18f to 0f, 1f to 0f),
    )
    // Values are in dp and negative, so the item rises by up to 5dp during the wiggle and returns
    // to rest with the rotation.
    val lift = pose(
        listOf(0f to 0f, .04f to -3f, .08f to -5f, .13f to -2f, .18f to 0f, 1f to 0f),
    )
    // The height follows from the width: 186.67 / 0.96 ≈ 194.4dp. After the 9dp padding, the
    // content constraints are about 168.7 × 176.4dp.
    BoxWithConstraints(
        Modifier
            .width(186.67.dp)
            .aspectRatio(0.96f)
            .shadow(
                14.dp,
                RoundedCornerShape(22.dp),
            )
            .drawBehind { drawRoundRect(Color(0xFF0C1B2E), topLeft = Offset(0f, 5.dp.toPx()), cornerRadius = CornerRadius(22.dp.toPx())) }
            .background(
                Brush.verticalGradient(listOf(Color(0xFF263E5A), Color(0xFF102238))),
                RoundedCornerShape(22.dp),
            )
            .padding(9.dp),
    ) {
        // Sizes the circular plate so the plate and the pedestal fit below the 10% top padding.
        // The 36dp covers the pedestal, 10dp is kept spare and 2dp is given back for the -2dp
        // column overlap. With the default frame, 0.72 × 168.7 ≈ 121.4 and 176.4 - 17.6 - 36 - 10
        // + 2 ≈ 114.8, so the plate is ≈ 114.8dp and height-bound.
        val plate = minOf(maxWidth * .72f, maxHeight - maxHeight * .10f - 36.dp - 10.dp + 2.dp)
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF253B50), Color(0xFF15263A))),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The floor band is 18% of the frame's constraint height, and its gradient spans
                // only that band so it starts fresh at the band's top edge.
                val floor = this@BoxWithConstraints.maxHeight.toPx() * .18f
                val start = size.height - floor
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF3D5367),
                            Color(0xFF14273A),
                        ),
                        start,
                        size.height,
                    ),
                    topLeft = Offset(0f, start),
                    size = Size(size.width, floor),
                )
                // Builds a trapezoid light beam. Its top edge is 30% of the width, centred and
                // 10dp down, and it widens to 2%–98% of the width at 86% height, fading to
                // transparent.
                val cx = size.width / 2
                val half = size.width * .15f
                val top = 10.dp.toPx()
                val lower = size.height * .86f
                val path = Path().apply {
                    moveTo(cx - half, top)
                    lineTo(cx + half, top)
                    lineTo(size.width * .98f, lower)
                    lineTo(size.width * .02f, lower)
                    close()
                }
                drawPath(path, Brush.verticalGradient(listOf(Color(0x5CFFF0B5), Color.Transparent), top, lower))
            }
            // This 30%-wide bar sits at the top of the beam, whose top edge is also 2 × 15% = 30%
            // wide.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp)
                    .width(this@BoxWithConstraints.maxWidth * .30f)
                    .height(4.dp)
                    .background(
                        Color(0xFFFFFBE8),
                        CircleShape,
                    ),
            )
            // With unbounded wrapContentHeight, the column keeps its natural height even if that
            // exceeds the box, instead of squeezing the plate or the pedestal; anything past the
            // bottom is cut off by the rounded clip above.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .wrapContentHeight(Alignment.Top, unbounded = true)
                    .padding(top = this@BoxWithConstraints.maxHeight * .10f),
                verticalArrangement = Arrangement.spacedBy(-2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(plate)
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0x26FFFFFF), Color(0x10A7D9EC), Color(0x387DC5E3)),
                            ),
                            CircleShape,
                        )
                        .border(1.dp, Color(0x66B9E4F0), CircleShape),
                ) {
                    // The artwork pivots at 80% of its height, so rotation rocks it about a point
                    // near its base while lift moves it up in dp.
                    Artwork(
                        item.str("image"),
                        Modifier
                            .fillMaxSize()
                            .padding(12.dp)
                            .graphicsLayer {
                                rotationZ = rotation
                                translationY = lift.dp.toPx()
                                transformOrigin = TransformOrigin(.5f, .80f)
                            },
                    )
                    // Arc angles start at 3 o'clock and run clockwise, so 187° plus a 137° sweep
                    // traces a highlight from just past 9 o'clock over the top to about 324°,
                    // inset 8dp.
                    Canvas(Modifier.fillMaxSize().padding(8.dp)) {
                        drawArc(
                            Color.White.copy(alpha = .45f),
                            187f,
                            137f,
                            false,
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
                // The pedestal is 56% of the frame width and uses its default sepia of 1.
                Pedestal(m.localized(item, "name"), Modifier.width(this@BoxWithConstraints.maxWidth * .56f))
            }
            // Declared last in the inner box, so the stars draw over the beam, the plate and the
            // pedestal.
            Canvas(Modifier.fillMaxSize()) {
                listOf(0.12f to 0.20f, 0.88f to 0.12f, 0.27f to 0.50f, 0.79f to 0.55f, 0.45f to 0.08f, 0.09f to 0.68f, 0.92f to 0.37f)
                    .forEachIndexed { i, (x, y) ->
                        val alpha = .25f + .65f * abs(sin((t * 2 + i).toDouble())).toFloat()
                        // Stars 0, 3 and 6 get the larger 7dp radius; the rest use 5dp.
                        val r = (if (i % 3 == 0) 7f else 5f).dp.toPx()
                        val cx = x * size.width
                        val cy = y * size.height
                        // Control points pulled to 0.2r from the centre bend each side inward,
                        // giving a four-pointed star with tips at distance r.
                        val star = Path().apply {
                            moveTo(cx, cy - r)
                            quadraticTo(cx + r * .2f, cy - r * .2f, cx + r, cy)
                            quadraticTo(cx + r * .2f, cy + r * .2f, cx, cy + r)
                            quadraticTo(cx - r * .2f, cy + r * .2f, cx - r, cy)
                            quadraticTo(cx - r * .2f, cy - r * .2f, cx, cy - r)
                            close()
                        }
                        drawPath(star, Color(0xFFEDBD52).copy(alpha))
                    }
            }
        }
    }
}

@Composable
fun Cabinet(m: AppModel, theme: JSONObject, select: (JSONObject) -> Unit) {
    // Holds the one scroll step that both autoplay and the arrow buttons use: 155dp in pixels,
    // truncated, so 155dp at density 2.75 is 426.25 → 426.
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var autoplay by remember { mutableStateOf(true) }
    var direction by remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    val step = with(density) { (155.dp).toPx() }.toInt()

    // Keyed on autoplay: turning it off cancels this loop, and turning it back on starts a new one
    // whose first step comes after a full 5 s delay.
    LaunchedEffect(autoplay) {
        while (autoplay) {
            delay(5000)
            // Reverses direction at either end. When the content fits and neither direction can
            // scroll, the second check wins and sets 1.
            if (!state.canScrollForward) direction = -1
            if (!state.canScrollBackward) direction = 1
            // Skips the tick while a drag or button scroll is running instead of queueing a step.
            if (!state.isScrollInProgress) {
                // The animation runs in the composition scope, not the effect's, so an in-flight
                // 1.2 s step finishes even after autoplay is switched off.
                scope.launch {
                    state.animateScrollBy(
                        (direction * step).toFloat(),
                        tween(1_200, easing = LinearEasing),
                    )
                }
            }
        }
    }

    // Reads the ticket cost at settings.ticket_costs[theme id] from rewards; a missing object,
    // missing key or absent rewards all fall back to 1.
    val cost = m.rewards?.optJSONObject("settings")
        ?.optJSONObject("ticket_costs")
        ?.optInt(theme.str("id"), 1) ?: 1

    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The 12dp top padding reserves the space that the title plate occupies when it is offset
        // 12dp upward.
        Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .shadow(12.dp, RoundedCornerShape(20.dp))
                    .drawBehind { drawRoundRect(Color(0xFF0C1B2E), topLeft = Offset(0f, 5.dp.toPx()), cornerRadius = CornerRadius(20.dp.toPx())) }
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFF263E5A), Color(0xFF102238))),
                        RoundedCornerShape(20.dp),
                    )
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The shelf interior has a fixed 225dp height. Its radial glow is centred at 20%
                // height with a 250dp radius, and a 38dp shelf band is drawn along the bottom.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(225.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .drawBehind {
                            drawRect(
                                Brush.radialGradient(
                                    listOf(Color(0xFF34485C), Color(0xFF1B2B40), Color(0xFF101D30)),
                                    Offset(size.width * .5f, size.height * .2f),
                                    250.dp.toPx(),
                                ),
                            )
                            val shelf = size.height - 38.dp.toPx()
                            drawRect(
                                Brush.verticalGradient(
                                    listOf(Color(0x54718598), Color(0xFF34485E), Color(0xFF1A2C40)),
                                    shelf,
                                    size.height,
                                ),
                                topLeft = Offset(0f, shelf),
                                size = Size(size.width, 38.dp.toPx()),
                            )
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Rows are keyed by item id so that scroll position and item state follow the
                    // data; LazyRow throws if two items share a key.
                    LazyRow(Modifier.fillMaxSize(), state) {
                        val cells = theme.objects("items")
                        items(cells.size, key = { cells[it].str("id") }, itemContent = cabinetItemContent(cells, m, select))
                    }
                }
            }
            // Declared after the cabinet so it draws on top, and offset 12dp upward so the plate
            // straddles the cabinet's top edge.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-12).dp)
                    .shadow(8.dp, RoundedCornerShape(8.dp), ambientColor = Color(0xFFFFE6A0), spotColor = Color(0xFFFFE6A0))
                    .drawBehind { drawRoundRect(Color(0xFFB9954D), topLeft = Offset(0f, 3.dp.toPx()), cornerRadius = CornerRadius(8.dp.toPx())) }
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFFE4BF70), Color(0xFFFFF0BC), Color(0xFFFFE7A5), Color(0xFFDFB763)),
                        ),
                        RoundedCornerShape(8.dp),
                    )
                    .border(1.dp, Color(0xFFDFBE70), RoundedCornerShape(8.dp)),
            ) {
                // Draws a 3dp highlight strip along the top, inset 5dp on each side.
                Canvas(Modifier.matchParentSize()) {
                    drawRoundRect(
                        Color(0xFFFFF9E5),
                        topLeft = Offset(5.dp.toPx(), 0f),
                        size = Size(size.width - 10.dp.toPx(), 3.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
                Row(
                    Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        m.localized(theme, "title"),
                        color = Color(0xFF604316),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Box(Modifier.width(1.dp).height(16.dp).background(Color(0x549B782C)))
                    Icon(
                        painterResource(R.drawable.guide_ticket),
                        null,
                        Modifier.size(18.dp),
                        tint = Color(0xFF604316),
                    )
                    Text(
                        "× $cost",
                        color = Color(0xFF604316),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Snapshots autoplay once so the icon and its description come from the same value.
            val playing = autoplay
            val icon = if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow
            val description = if (playing) {
                m.tr("暂停自动滚动", "Pause auto scroll")
            } else {
                m.tr("继续自动滚动", "Resume auto scroll")
            }
            // Toggling autoplay changes the LaunchedEffect key, which stops or restarts the timer
            // loop.
            CabinetControl(icon, description) { autoplay = !autoplay }
            CabinetControl(
                Icons.Outlined.ChevronLeft,
                m.tr("向左滚动", "Scroll left"),
            ) {
                // Taps are ignored while any scroll runs, whether from autoplay, a drag or a
                // previous tap, so steps never stack.
                if (!state.isScrollInProgress) {
                    scope.launch { state.animateScrollBy(-step.toFloat(), tween(1_200, easing = LinearEasing)) }
                }
            }
            CabinetControl(
                Icons.Outlined.ChevronRight,
                m.tr("向右滚动", "Scroll right"),
            ) {
                if (!state.isScrollInProgress) {
                    scope.launch { state.animateScrollBy(step.toFloat(), tween(1_200, easing = LinearEasing)) }
                }
            }
        }
    }
}

@Composable
private fun CabinetControl(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    // The same interaction source feeds clickable and the pressed state, which lets the press
    // animation follow real touches without a ripple.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A damping ratio of 0.55 is underdamped, so the press and release overshoot slightly and
    // settle with a small bounce.
    val press by animateFloatAsState(
        if (pressed) 1f else 0f,
        spring(dampingRatio = 0.55f, stiffness = 650f),
        label = "cabinet button press",
    )

    // The outer 48dp-tall body shows its solid colour as a 4dp strip below the 44dp face. Pressing
    // slides the face 3dp down into that strip and shrinks the whole button by up to 2.5%.
    Box(
        Modifier
            .size(44.dp, 48.dp)
            .graphicsLayer {
                val scale = 1f - press * 0.025f
                scaleX = scale
                scaleY = scale
            }
            .background(Color(0xFFB9CFDF), RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .graphicsLayer { translationY = press * 3.dp.toPx() }
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.verticalGradient(listOf(Color.White, Color(0xFFF3F8FC))),
                )
                .border(1.dp, Colors.line, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Swapping between the pause and play icons cross-fades and scales between 0.7 and 1.
            // The chevron buttons never change icon, so this animation never runs for them.
            AnimatedContent(
                targetState = icon,
                label = "cabinet playback icon",
                transitionSpec = {
                    (fadeIn(tween(160, delayMillis = 40)) +
                        scaleIn(tween(220), initialScale = 0.7f))
                        .togetherWith(
                            fadeOut(tween(120)) +
                                scaleOut(tween(160), targetScale = 0.7f),
                        )
                },
            ) { displayedIcon ->
                if (displayedIcon == Icons.Outlined.Pause) {
                    // Pause is drawn as two rounded strokes, 6dp apart and 12dp tall, in a 20dp
                    // box. A Canvas has no content description of its own, so one is set through
                    // semantics to match the Icon branch.
                    Canvas(Modifier.size(20.dp).semantics { contentDescription = description }) {
                        val stroke = 1.8.dp.toPx()
                        drawLine(
                            Colors.ink,
                            Offset(7.dp.toPx(), 4.dp.toPx()),
                            Offset(7.dp.toPx(), 16.dp.toPx()),
                            stroke,
                            StrokeCap.Round,
                        )
                        drawLine(
                            Colors.ink,
                            Offset(13.dp.toPx(), 4.dp.toPx()),
                            Offset(13.dp.toPx(), 16.dp.toPx()),
                            stroke,
                            StrokeCap.Round,
                        )
                    }
                } else {
                    // Play and the chevrons use the standard Icon, with the description passed
                    // straight through.
                    Icon(displayedIcon, description, Modifier.size(20.dp), tint = Colors.ink)
                }
            }
        }
    }
}
