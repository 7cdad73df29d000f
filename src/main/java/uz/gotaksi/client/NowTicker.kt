/*
 * Loops until the collector is cancelled at delay, and each collect starts its own independent
 * ticking.
 */
package uz.gotaksi.client

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Cold flow that emits wall-clock millis once per second. */
internal class NowTicker {
    fun ticks(): Flow<Long> = flow {
        while (true) { emit(nowMs()); delay(1_000) }
    }
}
