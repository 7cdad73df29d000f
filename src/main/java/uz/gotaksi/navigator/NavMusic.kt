/*
 * Shows a rounded music control bar that mirrors and drives playback through NavMusic. The playing
 * state is read once at first composition, then refreshed by a one-second polling loop, and also
 * flipped locally when the play/pause button is tapped. The main circle shows four animated
 * equalizer bars while playing and a note icon while stopped. Tapping that circle while stopped
 * calls NavMusic.openApp, and the other three buttons call prev, toggle and next through the
 * shared Btn helper.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

@Composable
fun MusicPill(ui: Ui, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The first value is read synchronously, so the first frame already matches the current state
    // instead of waiting for the first poll.
    val playing = remember { mutableStateOf(NavMusic.playing(ctx)) }

    // Statusni har soniyada yangilab turamiz
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once and cancels it when the pill leaves
        // composition, so the loop cannot outlive the screen; outside changes appear with up to
        // one second of lag.
        while (true) { playing.value = NavMusic.playing(ctx); delay(1000) }
    }

    // Equalizer animatsiyasi
    val phase = rememberInfiniteTransition(label = "eq").animateFloat(
        0f, 6.283f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "e"
    )

    // The border switches to a translucent accent colour while playing, so the state is visible
    // even around the control buttons.
    Row(
        modifier = modifier
            .shadow(10.dp, RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp))
            .background(ui.bg)
            .border(1.dp, if (playing.value) ui.accent.copy(alpha = .55f) else ui.line, RoundedCornerShape(28.dp))
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Asosiy tugma: to'xtaganda ikonka, yoqilganda equalizer; to'xtaganda bosilsa ilova ochiladi
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(ui.accent2, ui.accent)))
                .clickable { if (!playing.value) NavMusic.openApp(ctx) },
            contentAlignment = Alignment.Center
        ) {
            if (playing.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    for (i in 0 until 4) {
                        // Sine in -1..1 becomes 0..1, then 0.3..1, then times 18 gives 5.4..18 dp;
                        // for example, sin = 0 gives 0.65 × 18 = 11.7 dp. The offset i × 1.3 rad
                        // keeps the bars out of step, and phase sweeps about 2π every 900 ms.
                        val h = (0.3f + 0.7f * ((sin(phase.value + i * 1.3f) + 1f) / 2f)) * 18f
                        Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(2.dp)).background(ui.onAccent))
                    }
                }
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = "Musiqa", tint = ui.onAccent, modifier = Modifier.size(20.dp))
            }
        }
        // Prev and next leave playing unchanged; the next poll picks up any state change they
        // cause.
        Btn(Icons.Filled.SkipPrevious, "Oldingi", ui) { NavMusic.prev(ctx) }
        Btn(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "Pauza" else "Qöyiş", ui, big = true) {
            NavMusic.toggle(ctx)
            // The state is flipped immediately for instant feedback; if the toggle did not take
            // effect, the next poll restores the real value within a second.
            playing.value = !playing.value
        }
        Btn(Icons.Filled.SkipNext, "Keyingi", ui) { NavMusic.next(ctx) }
    }
}

/**
 * Draws a circular icon button that is clickable over its whole area; big enlarges the box from 38
 * to 42 dp and the icon from 24 to 28 dp, which is used only for play/pause.
 */
@Composable
private fun Btn(icon: ImageVector, desc: String, ui: Ui, big: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(if (big) 42.dp else 38.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = desc, tint = ui.ink, modifier = Modifier.size(if (big) 28.dp else 24.dp))
    }
}

/** Tizimdagi musiqa ijrochisini media tugmalari orqali boshqaradi. */
object NavMusic {
    private fun audio(ctx: Context) = ctx.getSystemService(AudioManager::class.java)

    fun playing(ctx: Context): Boolean = audio(ctx)?.isMusicActive == true

    private fun key(ctx: Context, code: Int) {
        val a = audio(ctx) ?: return
        a.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun prev(ctx: Context) = key(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    fun toggle(ctx: Context) = key(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    fun next(ctx: Context) = key(ctx, KeyEvent.KEYCODE_MEDIA_NEXT)

    /** Musiqa ilovasini ochadi; ilova topilmasa hech narsa qilmaydi. */
    fun openApp(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
