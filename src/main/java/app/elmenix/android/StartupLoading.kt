/*
 * Draws a full-screen white startup screen. A one-time 350 ms fade-and-grow entrance wraps a brand
 * image that bobs up to 4 dp, four twinkling sparkles, the wordmark and a small spinner.
 * StartupLoading places each sparkle through LoadingStar with a size, an offset from the box
 * centre and a start delay, so the stars pulse out of step. All the motion is read inside
 * graphicsLayer blocks.
 */
package app.elmenix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun StartupLoading() {
    val entrance = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance runs once per composition entry and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, tween(350, easing = LinearOutSlowInEasing))
    }
    // Eases from 0 to -4 over 2400 ms, then back again. The negative value moves the image upward.
    val lift by rememberInfiniteTransition(label = "startup").animateFloat(
        initialValue = 0f,
        targetValue = -4f,
        animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bird",
    )

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier.graphicsLayer {
                alpha = entrance.value
                // Grows from 0.97 to 1.0 as the entrance runs. For example, an entrance value of
                // 0.5 gives 0.985.
                scaleX = 0.97f + 0.03f * entrance.value
                scaleY = scaleX
            },
        ) {
            Box(
                modifier = Modifier.size(184.dp, 172.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.app_brand),
                    contentDescription = null,
                    modifier = Modifier.size(152.dp).graphicsLayer { translationY = lift.dp.toPx() },
                )
                // Arguments are size in dp, x and y offsets from the box centre in dp, and start
                // delay in ms. The 500 ms steps keep the four stars out of phase.
                LoadingStar(12, 70, -60, 0)
                LoadingStar(8, -64, -36, 500)
                LoadingStar(10, 52, 48, 1000)
                LoadingStar(7, -54, 60, 1500)
            }
            BrandWordmark()
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Colors.blue,
                strokeWidth = 1.5.dp,
            )
        }
    }
}

@Composable
private fun LoadingStar(size: Int, x: Int, y: Int, delay: Int) {
    val twinkle by rememberInfiniteTransition(label = "star").animateFloat(
        initialValue = 0.2f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(delay),
        ),
        label = "twinkle",
    )
    Canvas(
        modifier = Modifier.offset(x.dp, y.dp).size(size.dp).graphicsLayer {
            alpha = twinkle
            // Maps twinkle from 0.2 to 1 onto a scale of 0.7 to 1.08. For example, 0.2 gives 0.7,
            // and 0.6 gives 0.7 + 0.38 × 0.5 = 0.89.
            val blossom = 0.7f + 0.38f * ((twinkle - 0.2f) / 0.8f)
            scaleX = blossom
            scaleY = blossom
        },
    ) {
        // Four-pointed sparkle built from curves between the edge midpoints
        val path = Path().apply {
            // The qualified receiver is needed because the Int parameter named size would
            // otherwise shadow the draw area's size.
            val w = this@Canvas.size.width
            val h = this@Canvas.size.height
            moveTo(w / 2f, 0f)
            // Control points at 0.4 and 0.6 pull each curve toward the centre, giving the star
            // concave sides between its four tips.
            quadraticTo(w * 0.6f, h * 0.4f, w, h / 2f)
            quadraticTo(w * 0.6f, h * 0.6f, w / 2f, h)
            quadraticTo(w * 0.4f, h * 0.6f, 0f, h / 2f)
            quadraticTo(w * 0.4f, h * 0.4f, w / 2f, 0f)
            close()
        }
        drawPath(path, Color(0xFFFFC633))
    }
}
