/*
 * Checks Fare.calc against the seed ECONOM tariff: rounding to hundreds, pro-rating below the
 * first kilometre with the minimum fare as the floor, and billing of out-of-city kilometres at the
 * intercity rate.
 */
package uz.gotaksi.client.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FareTest {
    private val econom = Tariffs.of(CarClass.ECONOM)

    @Test
    fun totalRoundsToHundredsAboveTheMinimumFare() {
        // 8000 base + 2.5 extra km * 1500 = 11750 -> 11800; 4 min wait at 500 is not surged.
        val f = Fare.calc(econom, surge = 1.0, km = 3.5, rideSec = 0, paidWaitSec = 240)
        assertEquals(13800, f.total)
        assertEquals(2000, f.wait)
        assertEquals((13800 * 0.12).toLong(), f.commission)
    }

    @Test
    fun shortRideIsProRatedButNeverBelowTheMinimumFare() {
        val f = Fare.calc(econom, surge = 1.0, km = 0.5, rideSec = 0, paidWaitSec = 0)
        // 0.5 km gives half of the 8 000 base, and the total is then lifted to minFare.
        assertEquals(4000, f.base)
        assertEquals(econom.minFare, f.total)
    }

    @Test
    fun outOfCityKmAreBilledAtTheIntercityRateWithinTheExtraDistance() {
        val f = Fare.calc(econom, surge = 2.0, km = 5.0, rideSec = 0, paidWaitSec = 0, kmOut = 10.0)
        assertEquals(0, f.distance)
        // The 4 km past the first are billed at 2 500 each and doubled by surge 2.0; the surged
        // base adds 16 000 to the total.
        assertEquals(4 * 2500 * 2L, f.distanceOut)
        assertEquals(16000 + 20000L, f.total)
    }
}
