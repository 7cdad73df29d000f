/*
 * Turns a chosen map point into a Place labelled by reverse geocoding, then writes it to the view
 * model.
 */
package uz.gotaksi.client

import uz.gotaksi.client.data.Geo
import uz.gotaksi.client.data.Place

/** Confirms a pick-on-map point: reverse-geocodes it and sets the destination or origin. */
internal class PickOnMapAction(
    private val lat: Double,
    private val lng: Double,
    private val asDestination: Boolean,
    private val viewModel: ClientViewModel,
) {
    suspend fun run() {
        // run suspends here, and nothing is written until the label returns.
        val label = Geo.reverse(lat, lng)
        val place = Place(label, lat, lng)
        if (asDestination) {
            viewModel.to.value = place
        } else {
            // fromAuto is cleared before from changes, so the flag is already off when the new
            // origin appears.
            viewModel.fromAuto.value = false
            viewModel.from.value = place
        }
    }
}
