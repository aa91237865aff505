/*
 * Draws a floating capsule bottom bar with four tabs, each with a translated label from model.tr
 * and an icon that switches to its active variant when selected. The caller owns the selection:
 * the selected index comes in and taps go out through onSelect, while the bar only animates.
 * Pressing any tab and changing the selection both drive a graphicsLayer stretch and lift of the
 * whole bar, and a tinted indicator springs to the selected slot. On API 31+, when
 * LocalTabBackdrop provides a backdrop, a blurred copy of its layer is drawn behind the bar,
 * shifted by the bar's position in the root.
 */
package app.elmenix.android

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Defaults to null, and with null no blur is drawn, so the bar shows only its translucent white
 * fill; being static, a change of provided value recomposes the whole subtree under the provider.
 */
val LocalTabBackdrop = staticCompositionLocalOf<TabBackdrop?> { null }

/**
 * Resolves to 0.dp wherever no provider supplies a value.
 */
val LocalFloatingTabInset = staticCompositionLocalOf { 0.dp }

/**
 * selected is expected to be a valid index into the four tabs (0 to 3), since it indexes the icon
 * lists and positions the indicator; the bar never changes selection itself.
 */
@Composable
fun ElmeNixBottomBar(model: AppModel, selected: Int, onSelect: (Int) -> Unit) {
    val backdrop = LocalTabBackdrop.current
    // Kept across recompositions and re-recorded on every draw of the bar.
    val layer = rememberGraphicsLayer()
    // Written by onGloballyPositioned and read during drawing, so a move of the bar in the root
    // redraws the blur with the new alignment.
    val barTopInRootPx = remember { mutableStateOf(Offset.Zero) }
    // labels, normalIcons and activeIcons are matched by index, so all three must keep the same
    // order and length; labels.size also sets the slot count.
    val labels = listOf(
        model.tr("首页", "Home"),
        model.tr("系统课程", "System courses"),
        model.tr("拓展课程", "Extension courses"),
        model.tr("个人设置", "Personal settings")
    )

    val normalIcons = listOf(
        R.drawable.webnavhome,
        R.drawable.webnavcourses,
        R.drawable.webnavextension,
        R.drawable.webnavsettings
    )
    val activeIcons = listOf(
        R.drawable.webnavhomeselected,
        R.drawable.webnavcoursesselected,
        R.drawable.webnavextensionselected,
        R.drawable.webnavsettingsselected
    )
    // One interaction source per tab, created once, so press state survives recomposition.
    val itemInteractionSources = remember { List(labels.size) { MutableInteractionSource() } }
    val pressedStates = itemInteractionSources.map { it.collectIsPressedAsState() }
    // A press on any single tab animates the whole bar, not just that tab.
    val anyTabPressed = pressedStates.any { it.value }
    val tabPressProgress by animateFloatAsState(
        targetValue = if (anyTabPressed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 450f),
        label = "bar press"
    )

    val selectionBounce = remember { Animatable(0f) }
    // Seeded with the initial selection so the effect below skips the bounce on first composition
    // and only reacts to real changes.
    val previousSelected = remember { mutableIntStateOf(selected) }

    LaunchedEffect(selected) {
        if (previousSelected.intValue == selected) return@LaunchedEffect
        previousSelected.intValue = selected
        // A quick 100 ms rise to 1 followed by an underdamped spring back to 0 gives an
        // overshooting bounce.
        selectionBounce.animateTo(1f, tween(durationMillis = 100))
        selectionBounce.animateTo(0f, spring(dampingRatio = 0.42f, stiffness = 340f))
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .graphicsLayer {
                    // At bounce peak with no press, scaleX is 1.012, scaleY 1.045 and the bar
                    // rises 2dp; while pressed at rest, scaleX is 0.992, scaleY 1.025 and it rises
                    // 1dp.
                    val stretchX = 1f + selectionBounce.value * 0.012f - tabPressProgress * 0.008f
                    val stretchY = 1f + selectionBounce.value * 0.045f + tabPressProgress * 0.025f
                    scaleX = stretchX
                    scaleY = stretchY
                    translationY = -(2.dp.toPx() * selectionBounce.value + 1.dp.toPx() * tabPressProgress)
                }
                .shadow(
                    elevation = 18.dp,
                    shape = CircleShape,
                    ambientColor = Color(0x20335064),
                    spotColor = Color(0x30335064)
                )
                .clip(CircleShape)
                .onGloballyPositioned { barTopInRootPx.value = it.positionInRoot() }
                .drawWithContent {
                    // On API 31+ draw a blurred copy of the backdrop, aligned to this bar's position, behind the content
                    if (backdrop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Translating the backdrop by its origin minus the bar's origin puts the
                        // pixels behind the bar at the bar's corner; with the backdrop at (0, 0)
                        // and the bar at (20, 700), the backdrop is drawn shifted by (-20, -700).
                        val offset = backdrop.origin - barTopInRootPx.value
                        layer.renderEffect = BlurEffect(6.dp.toPx(), 6.dp.toPx(), TileMode.Clamp)
                        layer.record(size = IntSize(size.width.toInt(), size.height.toInt())) {
                            translate(offset.x, offset.y) { drawLayer(backdrop.layer) }
                        }
                        drawLayer(layer)
                    }
                    // Content is drawn after the blur so the background, border and tabs, which
                    // come later in the chain, sit on top of it.
                    drawContent()
                }
                .background(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Color.White.copy(alpha = 0.76f)
                    } else {
                        Color.White.copy(alpha = 0.96f)
                    }
                )
                .border(1.dp, Color.White.copy(alpha = 0.95f), CircleShape)
                .padding(5.dp)
        ) {
            // maxWidth is measured inside the 5dp padding; with 320dp and four tabs each slot is
            // 80dp, and selecting index 2 moves the indicator to 160dp.
            val itemWidth = maxWidth / labels.size
            val indicatorOffset by animateDpAsState(
                targetValue = itemWidth * selected,
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 550f),
                label = "tab selection"
            )
            // Unlike selectionBounce, this effect has no guard, so the indicator also pulses once
            // on first composition.
            val lensScale = remember { Animatable(0f) }
            LaunchedEffect(selected) {
                lensScale.animateTo(1f, tween(durationMillis = 110))
                lensScale.animateTo(0f, spring(dampingRatio = 0.55f, stiffness = 380f))
            }
            // Declared before the Row so the indicator is drawn beneath the icons and labels.
            Box(
                modifier = Modifier
                    .offset(x = indicatorOffset, y = 0.dp)
                    .width(itemWidth)
                    .fillMaxHeight()
                    .graphicsLayer {
                        // Clamping removes the spring's overshoot, keeping the width scale between
                        // 1.04 and 1.12 and the height scale between 1.04 and about 1.185.
                        val scale = lensScale.value.coerceIn(0f, 1f)
                        val xScale = 1.04f + 0.08f * scale
                        scaleX = xScale
                        scaleY = 1.04f + 0.14518523f * scale
                    }
                    .clip(CircleShape)
                    .background(Color(0x4DD0D8DC))
            )
            Row(
                modifier = Modifier.fillMaxSize().selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                labels.forEachIndexed { index, label ->
                    val isSelected = selected == index
                    val labelColor by animateColorAsState(
                        targetValue = Color(if (isSelected) 0xFF149BF5 else 0xFF869BB3),
                        label = "tab label"
                    )
                    // Equal weights give each column the same width as itemWidth, which keeps the
                    // indicator aligned with its tab.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .selectable(
                                selected = isSelected,
                                interactionSource = itemInteractionSources[index],
                                indication = null,
                                role = Role.Tab
                            ) {
                                // Tapping the tab that is already selected does nothing, so
                                // onSelect only fires on a real change.
                                if (!isSelected) {
                                    onSelect(index)
                                }
                            },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The content description is null because the label Text in the same
                        // selectable column gives the tab its text.
                        Image(
                            painter = painterResource(if (isSelected) activeIcons[index] else normalIcons[index]),
                            contentDescription = null,
                            modifier = Modifier.size(26.dp)
                        )
                        Spacer(Modifier.height(2.dp))
                        // Limited to one line at 10sp, with an ellipsis when a longer label does
                        // not fit its slot.
                        Text(
                            label,
                            fontSize = 10.sp,
                            color = labelColor,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Default,
                            maxLines = 1,
                            lineHeight = 12.sp,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
