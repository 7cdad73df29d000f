/*
 * Undoes a lifecycle subscription when a Compose disposable effect leaves composition.
 */
package uz.gotaksi.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class ObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val job: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The reference is read at dispose time, so a job stored after construction is still
        // cancelled; null skips cancelling.
        job.element?.cancel()
    }
}
