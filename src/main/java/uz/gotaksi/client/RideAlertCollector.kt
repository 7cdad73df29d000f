/*
 * Sounds one alert per ride id and status when a ride is ACCEPTED or ARRIVED, using the shared
 * alerted set to drop repeats across emissions.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import uz.gotaksi.client.data.OrderStatus
import uz.gotaksi.client.data.Ride

internal class RideAlertCollector(
    private val alerted: HashSet<String>,
    private val startedAt: Long,
) : FlowCollector<Ride?> {
    override suspend fun emit(value: Ride?) {
        val r = value
        if (r != null && r.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED)) {
            val key = "${r.id}:${r.status}"
            if (!alerted.add(key)) return@emit        // status already alerted
            // The key is already stored at this point, so a status first seen within 4 s of
            // startedAt never sounds later.
            if (nowMs() - startedAt < 4_000) return@emit
            if (r.status == OrderStatus.ARRIVED) carHorn() else alertBeep()
        }
    }
}
