/*
 * When its disposable effect ends, closes whatever Closeable the state holder contains. A null
 * value is skipped and a failing close is ignored.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.Closeable

class VhDisposable(
        private val scope: DisposableEffectScope,
        private val vh: MutableState<out Closeable?>) : DisposableEffectResult {
	override fun dispose() {
		runCatching { vh.value?.close() }
	}
}
