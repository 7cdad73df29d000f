/*
 * Broadcasts recenter requests as an ever-growing counter that collectors of the StateFlow watch.
 */
package uz.gotaksi.navigator

import kotlinx.coroutines.flow.MutableStateFlow

/** Kartani qayta markazlash signali. */
object GoMapBus {
    /**
     * Every increment yields a new value, so StateFlow emits each request.
     */
    val recenter = MutableStateFlow(0)
    /** Hisoblagichni oshiradi — tinglovchilar buni qayta markazlash so'rovi deb oladi. */
    fun recenter() { recenter.value++ }
}
