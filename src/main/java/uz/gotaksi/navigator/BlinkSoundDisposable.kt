/*
 * Cleanup result for a disposable effect; it stops the blink sound when disposed.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.DisposableEffectResult

class BlinkSoundDisposable : DisposableEffectResult {
    override fun dispose() {
        BlinkSound.stop()
    }
}
