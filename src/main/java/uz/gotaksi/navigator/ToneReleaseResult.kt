/*
 * Releases an optional ToneGenerator when a Compose DisposableEffect is disposed.
 */
package uz.gotaksi.navigator

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** onDispose blokida ToneGenerator'ni bo'shatadi; xatolar e'tiborsiz qoldiriladi. */
private class ToneReleaseResult(
    private val scope: DisposableEffectScope,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null tone is skipped, and any exception thrown by release is caught by runCatching.
        runCatching { tone?.release() }
    }
}
