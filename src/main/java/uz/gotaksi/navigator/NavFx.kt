/*
 * Provides decorative Compose motion effects: a one-time slide-up entry, a sweeping shine
 * gradient, a slow 3D card tilt, a pulsing float value, drifting glow blobs and rising dust
 * particles. Each effect owns its own infinite transition or Animatable, so no state is shared
 * between them. The Canvas effects read their animated value inside the draw block, so every frame
 * is redrawn. Colors come from the passed Ui's accent fields.
 */
package uz.gotaksi.navigator

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// ============================================================
// ANIMATION + GRAPHICS EFFECTS
// ============================================================
// Kirish effekti: element pastdan yuqoriga suzib chiqadi va
// shaffoflikdan ko'rinadigan holatga o'tadi.

// ============================================================
@Composable
fun Modifier.enterUp(delayMs: Int): Modifier {
    // Hozircha kirish effekti o'chirilgan.
    return this
}

@Composable
private fun Modifier.enterUpAnimated(delayMs: Int = 0): Modifier {
    // Progress runs once from 0 to 1, and remember keeps it across recompositions.
    val a = remember { Animatable(0f) }
    // The Unit key starts the animation only on first composition, so a later change to delayMs
    // does not restart it.
    LaunchedEffect(Unit) {
        delay(delayMs.toLong())
        // A damping ratio below 1 overshoots past 1, which is why alpha is clamped.
        a.animateTo(1f, spring(dampingRatio = 0.68f, stiffness = 260f))
    }
    return this.graphicsLayer {
        alpha = a.value.coerceIn(0f, 1f)
        // At progress 0 the element sits 70 px lower and at 1 it rests at 0; overshoot briefly
        // lifts it above its resting place.
        translationY = (1f - a.value) * 70f
    }
}

/** Shine gradient — chegara/gradient chegaralari porlaydi (Brush turadi). */
@Composable
fun shineBrush(ui: Ui, width: Float = 420f): Brush {
    val t = rememberInfiniteTransition(label = "shine")
    val p by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(2800, easing = LinearEasing)), label = "sh")
    // Over 2.8 s x sweeps from -width to +width. With width 420, p=0 gives -420, p=0.5 gives 0 and
    // p=1 gives 420.
    val x = -width + 2f * width * p
    return Brush.linearGradient(
        listOf(ui.accent, ui.accent2, Color.White.copy(alpha = 0.95f), ui.accent2, ui.accent),
        start = Offset(x, 0f), end = Offset(x + width, 0f))
}

/** 3D tilt — kartaga aylana mayin o'qlar bo'yicha "nafas" effekti. */
@Composable
fun Modifier.tilt3d(phase: Float = 0f): Modifier {
    val t = rememberInfiniteTransition(label = "tilt")
    // Angle goes from 0 to about 2π every 5.2 s; linear easing keeps the wobble speed even.
    val a by t.animateFloat(0f, 6.283f,
        infiniteRepeatable(tween(5200, easing = LinearEasing)), label = "tl")
    return this.graphicsLayer {
        // sin on X (±4°) and cos on Y (±6°) trace an elliptical wobble; phase lets several cards
        // move out of step.
        rotationX = sin(a + phase) * 4f
        rotationY = kotlin.math.cos(a + phase) * 6f
        // Scaling by density keeps the perspective strength alike across screen densities.
        cameraDistance = 14f * density
    }
}

/** Pulse — min va max oralig'ida borib-qaytuvchi qiymat. */
@Composable
fun pulse(min: Float = 0.5f, max: Float = 1f, ms: Int = 1400): Float {
    val t = rememberInfiniteTransition(label = "pl")
    // Reverse mode goes min→max→min; reading value here makes the caller recompose on each frame.
    return t.animateFloat(min, max, infiniteRepeatable(tween(ms), RepeatMode.Reverse), label = "pv").value
}

// ============================================================
// GRAPHICS EFFECTS
// ============================================================
@Composable
fun GlowBlobs(ui: Ui, modifier: Modifier = Modifier.fillMaxSize()) {
    val t = rememberInfiniteTransition(label = "blob")
    val p by t.animateFloat(0f, 6.283f,
        infiniteRepeatable(tween(11000, easing = LinearEasing)), label = "bt")
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Draws a radial gradient fading from 32% alpha at the center to transparent at radius r.
        fun blob(color: Color, cx: Float, cy: Float, r: Float) {
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.32f), Color.Transparent),
                center = Offset(cx, cy), radius = r), radius = r, center = Offset(cx, cy))
        }
        // The x and y offsets use different frequencies, so the center wanders rather than tracing
        // a plain circle.
        blob(ui.accent, w * (0.18f + 0.12f * sin(p)), h * (0.30f + 0.20f * kotlin.math.cos(p * 1.3f)), w * 0.55f)
        blob(Color(0xFF7A5CFF), w * (0.85f + 0.10f * cos(p)), h * (0.75f + 0.15f * sin(p * 0.8f)), w * 0.50f)
    }
}

@Composable
fun GoldDust(ui: Ui, modifier: Modifier = Modifier.fillMaxSize(), n: Int = 14) {
    val t = rememberInfiniteTransition(label = "dust")
    val prog by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "dt")
    Canvas(modifier) {
        for (i in 0 until n) {
            // Seeds spaced by 0.618 offset each particle's phase so they do not rise in step.
            val seed = i * 0.618f
            // Phase 0 is the bottom and phase near 1 the top; for i=2 and prog=0.5 the phase is
            // 0.736, so y = 0.264 × height.
            val y = size.height * (1f - ((prog + seed) % 1f))
            // The column comes from the fractional part of i×0.381+0.07, plus a ±10 px sine sway.
            val x = size.width * ((i * 0.381f + 0.07f) % 1f) + sin((i + (prog + seed) % 1f) * 6.283f) * 10f
            // Alpha rises over the first 20% of the phase (0.1 gives 0.5), then falls linearly to
            // 0 at the top (0.6 gives 0.4).
            val alpha = (if ((prog + seed) % 1f < 0.2f) ((prog + seed) % 1f) * 5f else 1f - (prog + seed) % 1f)
            val c = if (i % 3 == 0) Color.White else ui.accent
            // Every fourth particle is drawn larger.
            drawCircle(c.copy(alpha = alpha * 0.8f), radius = if (i % 4 == 0) 3.2f else 2f, center = Offset(x, y))
        }
    }
}
