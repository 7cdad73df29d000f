/*
 * Syncs viewModel.rideId from an emitted id: null clears it; otherwise the backend's active ride
 * is read once.
 */
package uz.gotaksi.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ActiveRideCollector(
    private val viewModel: ClientViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val id = value
        if (id == null) viewModel.rideId.value = null
        else {
            // runCatching turns a failing or empty lookup into null, which leaves rideId
            // untouched.
            val ride = runCatching { viewModel.backend.activeRide(id).first() }.getOrNull()
            // Only an empty rideId is filled in.
            if (ride != null && viewModel.rideId.value == null) viewModel.rideId.value = ride.id
        }
    }
}
