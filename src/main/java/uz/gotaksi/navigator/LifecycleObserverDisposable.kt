/*
 * Serves as the cleanup result of a Compose disposable effect. When the effect leaves composition
 * or restarts, it unregisters the observer from the owner's lifecycle, so lifecycle events stop
 * reaching that observer.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifeOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifeOwner.lifecycle.removeObserver(observer)
    }
}
