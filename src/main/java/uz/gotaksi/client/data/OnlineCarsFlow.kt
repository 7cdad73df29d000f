/*
 * Exposes a snapshot flow as a CarSpot list flow; each collect subscribes to the source anew and
 * converts snapshots through OnlineCarsCollector.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnlineCarsFlow(private val source: Flow<QuerySnapshot>) : Flow<List<CarSpot>> {
    override suspend fun collect(collector: FlowCollector<List<CarSpot>>) {
        source.collect(OnlineCarsCollector(collector))
    }
}
