/*
 * Keeps only free cars from each incoming list whose report is less than three minutes old, then
 * gives each a heading that is remembered per car id in model.carHeading between emissions.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector

import uz.gotaksi.client.data.CarSpot
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.client.ui.bearingDeg
import uz.gotaksi.client.ui.distanceKm

class CarSpotCollector(
    private val downstream: FlowCollector<List<CarSpot>>,
    private val model: ClientViewModel,
) : FlowCollector<List<CarSpot>> {
    override suspend fun emit(value: List<CarSpot>) {
        val now = nowMs()
        // Only free cars reported within the last 3 minutes
        val fresh = ArrayList<CarSpot>(value.size)
        for (s in value) {
            if (s.busy) continue
            if (now - s.at < 180_000) fresh.add(s)
        }
        val out = ArrayList<CarSpot>(fresh.size)
        for (s in fresh) {
            val pos = LatLng(s.lat, s.lng)
            val prev = model.carHeading[s.id]
            // Keep the previous heading unless the car moved more than 8 m
            val heading =
                when {
                    // On a car's first sighting, the heading comes from its id hash, which stays
                    // stable; a negative hashCode yields values from -359 to 359.
                    prev == null -> (s.id.hashCode() % 360).toFloat()
                    distanceKm(prev.first.latitude, prev.first.longitude, s.lat, s.lng) * 1000 > 8 ->
                        bearingDeg(prev.first, pos)
                    else -> prev.second
                }
            // The position is overwritten on every emission, so the 8 m test only compares against
            // the previous emission.
            model.carHeading[s.id] = pos to heading
            out.add(s.copy(heading = heading))
        }
        downstream.emit(out)
    }
}
