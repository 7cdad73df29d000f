/*
 * Decorates a car-spot flow so that each collection passes the upstream lists through a
 * CarSpotCollector, which filters the spots and sets their headings.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uz.gotaksi.client.data.CarSpot

class CarSpotFlow(
    private val flow: Flow<List<CarSpot>>,
    private val model: ClientViewModel,
) : Flow<List<CarSpot>> {
    override suspend fun collect(collector: FlowCollector<List<CarSpot>>) {
        flow.collect(CarSpotCollector(collector, model))
    }
}
