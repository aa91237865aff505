/*
 * Draws a 44dp circular back button that looks like frosted glass laid over a shared backdrop,
 * with a soft drop shadow and a chevron icon. GlassBackButton tracks its own position in the root
 * and, on every draw, copies the part of backdrop.layer that lies behind it into a private
 * graphics layer. It then filters that layer with an AGSL refraction shader plus blur on API 33+,
 * with blur and a white wash on 31–32, and with the white wash alone below 31. A press tracked
 * through an interaction source drives a spring that scales the whole button. backPress gives any
 * element the same press enlargement without the glass.
 */
package app.elmenix.android

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun GlassBackButton(backdrop: TabBackdrop, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val source = rememberGraphicsLayer()
    // Top-left of the button in root coordinates, written by onGloballyPositioned and read during
    // drawing; until the first layout it stays Zero.
    val contentStart = remember { mutableStateOf(Offset.Zero) }
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Eases from 0 to 1 while pressed; a damping ratio of 0.48 is underdamped, so the scale
    // briefly overshoots before it settles.
    val pressAmount by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = spring(0.48f, 380f),
        label = "glass press",
    )
    // Created once and null below API 33, where RuntimeShader does not exist. The shader scales
    // distances by the inscribed radius, so r is 1 at the circle's edge. The bend stays 0.03 up to
    // r 0.58 and reaches 0.27 at the rim, so sampling is pulled toward the center: on a 44dp
    // button, a pixel 22dp out samples the backdrop 16.06dp out. The highlight peaks where v
    // points up and left, and the rim factor confines it to the edge. Alpha is forced to 1.
    val shader = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) RuntimeShader(
            """
            uniform shader content;
            uniform float2 dimensions;
            half4 main(float2 p) {
             float2 center=dimensions*0.5;
             float radius=min(center.x,center.y);
             float2 v=(p-center)/radius;
             float r=length(v);
             // Convex center with stronger refraction near the rounded rim.
             float bend=0.03+0.24*smoothstep(0.58,1.0,r);
             float2 samplePoint=center+(p-center)*(1.0-bend);
             half4 c=content.eval(samplePoint);
             float rim=smoothstep(0.78,1.0,r);
             float highlight=pow(max(0.0,dot(normalize(v+float2(0.001)),normalize(float2(-0.6,-0.8)))),5.0)*rim;
             // A pale center keeps dark text from becoming a grey slab. The rim
             // retains a little more of the refracted backdrop than the center.
             float veil=0.91-0.12*smoothstep(0.55,0.92,r);
             c.rgb=mix(c.rgb,half3(0.975,0.993,1.0),veil);
             c.rgb=mix(c.rgb,half3(1.0),highlight*0.68);
             return half4(c.rgb,1.0);
            }
            """.trimIndent(),
        ) else null
    }
    // graphicsLayer comes first so the press scale also enlarges the shadow, and the shadow is
    // drawn before clip so it can spread outside the circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .graphicsLayer {
                // At full press the button grows by 12%, so 44dp becomes about 49.3dp.
                scaleX = 1f + pressAmount * 0.12f
                scaleY = 1f + pressAmount * 0.12f
            }
            .backButtonShadow()
            .clip(CircleShape)
            .onGloballyPositioned { contentStart.value = it.positionInRoot() }
            .drawWithContent {
                // Moves backdrop coordinates into the button's space: with the backdrop origin at
                // (0,0) and the button at (16,40), the layer is translated by (-16,-40), so
                // backdrop point (16,40) lands at the button's corner.
                val captureOffset = backdrop.origin - contentStart.value
                // Record the part of the backdrop that lies behind the button into the layer.
                source.record(IntSize(size.width.toInt(), size.height.toInt())) {
                    // Fills with Colors.bg first, so transparent parts of the backdrop layer
                    // resolve against that color.
                    drawRect(Colors.bg)
                    translate(captureOffset.x, captureOffset.y) {
                        drawLayer(backdrop.layer)
                    }
                }
                // createChainEffect applies its second argument first, so the blur runs before the
                // shader refracts the blurred copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shader != null) {
                    // Set on every draw because the button's size can change between frames.
                    shader.setFloatUniform("dimensions", size.width, size.height)
                    source.renderEffect =
                        RenderEffect.createChainEffect(
                            RenderEffect.createRuntimeShaderEffect(shader, "content"),
                            RenderEffect.createBlurEffect(
                                2.dp.toPx(),
                                2.dp.toPx(),
                                Shader.TileMode.CLAMP,
                            ),
                        ).asComposeRenderEffect()
                } else {
                    // Between API 31 and 32 only the blur applies; below 31 the layer is drawn
                    // unfiltered.
                    source.renderEffect = if (Build.VERSION.SDK_INT >= 31) {
                        BlurEffect(2.dp.toPx(), 2.dp.toPx(), TileMode.Clamp)
                    } else null
                }
                drawLayer(source)
                // Without the shader there is no pale veil, so an 86% white wash covers the
                // backdrop copy instead.
                if (shader == null) drawRect(Color.White.copy(0.86f))
                // The radius is inset by half the stroke width, so on 44dp the 1dp ring spans 21
                // to 22dp and stays inside the clip.
                drawCircle(
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(0.95f),
                            Color.White.copy(0.15f),
                            Color.White.copy(0.65f),
                        ),
                    ),
                    radius = size.minDimension / 2 - 0.5.dp.toPx(),
                    style = Stroke(1.dp.toPx()),
                )
                // Drawn last so the chevron sits above the glass and the ring.
                drawContent()
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { IOSBackChevron(label) }
}

/**
 * Paints two soft shadows behind the button without clipping: a wide 38dp one shifted 8dp down and
 * a tighter 26dp one shifted 2dp down, both reaching well past the button's 22dp radius.
 */
fun Modifier.backButtonShadow(): Modifier = drawBehind {
    val center = Offset(size.width / 2f, size.height / 2f)
    drawCircle(
        Brush.radialGradient(
            0f to Color(0x24334E61),
            0.48f to Color(0x18334E61),
            1f to Color.Transparent,
            center = center + Offset(0f, 8.dp.toPx()),
            radius = 38.dp.toPx(),
        ),
        38.dp.toPx(),
        center + Offset(0f, 8.dp.toPx()),
    )
    drawCircle(
        Brush.radialGradient(
            0f to Color(0x12334E61),
            0.65f to Color(0x10334E61),
            1f to Color.Transparent,
            center = center + Offset(0f, 2.dp.toPx()),
            radius = 26.dp.toPx(),
        ),
        26.dp.toPx(),
        center + Offset(0f, 2.dp.toPx()),
    )
}

@Composable
fun IOSBackChevron(label: String) = Icon(
    painter = painterResource(R.drawable.navigation_back),
    contentDescription = label,
    tint = Color(0xFF172326),
    modifier = Modifier.size(16.dp, 21.dp),
)

/**
 * Gives the same press enlargement as the glass button, to 1.12 with a stiffer and more damped
 * spring, and must be called during composition because it remembers its interaction source.
 */
@Composable
fun Modifier.backPress(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 1.12f else 1f, spring(0.65f, 500f), label = "back enlargement")
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}
