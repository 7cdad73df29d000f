/*
 * Exercises the client's data layer against the shared Firestore store. Each test signs in
 * anonymously through ClientBackend and writes orders, cards or profile data through it, and it
 * plays driver or admin by writing to the store directly. Flows are read with a local await that
 * blocks until the first matching emission, so most checks wait for a state instead of sampling
 * once. Sign-out runs before each test. The tariff test puts the seed tariff and city documents
 * back, so later tests see the defaults.
 */
package uz.gotaksi.client.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The client's data layer through ClientBackend, with the tests acting as driver and admin on the shared store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClientBackendTest {
    private val backend = ClientBackend()
    /**
     * Direct store handle, used to act as driver or admin without going through ClientBackend.
     */
    private val server = FirebaseFirestore.getInstance()
    private val from = Place("Uychi dehqon bozori", 41.0321, 71.8489)
    private val to = Place("Uychi avtovokzali", 41.0262, 71.8451)

    /**
     * Blocks until the flow emits a value that passes test; if none comes within 5 s, withTimeout
     * throws and the test fails.
     */
    private fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(test) } }

    /**
     * Signs in anonymously and pairs the new uid with a fixed name and phone; nothing is written
     * to the users collection here.
     */
    private fun signedIn(): ClientProfile = runBlocking {
        val uid = backend.signInAnonymously()
        ClientProfile(uid, "Ali", "+998901234567")
    }

    /**
     * Every order uses the same from and to places, class, payment, distance, note and card label;
     * only the price varies, with 12 000 as the default.
     */
    private fun order(p: ClientProfile, price: Long = 12_000): String = runBlocking {
        Thread.sleep(2) // createdAt is the device clock in ms: keep the orders apart
        backend.createOrder(p, from, to, CarClass.COMFORT, Payment.CARD, price, 3.2, "Darvoza oldida", paymentCard = "VISA •••• 4242")
    }

    /**
     * Each test starts signed out, so signedIn begins a new anonymous session.
     */
    @Before fun signedOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun aDeletedOrderReadsAsNoRide() {
        val id = order(signedIn())
        // Waiting for a non-null ride first means the later null comes from the deletion, not from
        // a read that has not loaded yet.
        backend.ride(id).await { it != null }
        server.collection("orders").document(id).delete()
        backend.ride(id).await { it == null }
    }

    @Test
    fun activeRideIsTheNewestOpenOrderAndHistoryIsNewestFirst() {
        val p = signedIn()
        val older = order(p, 10_000)
        val newer = order(p, 11_000)
        val cancelled = order(p, 9_000)
        runBlocking { backend.cancel(cancelled) }
        assertEquals(newer, backend.activeRide(p.uid).await { it?.id == newer }!!.id)
        server.collection("orders").document(newer).update(mapOf("status" to "COMPLETED"))
        assertEquals(older, backend.activeRide(p.uid).await { it?.id != newer }!!.id)
        runBlocking { backend.cancel(older) }
        backend.activeRide(p.uid).await { it == null }

        // History still lists all three, cancelled and completed included, with the newest
        // createdAt first.
        assertEquals(listOf(cancelled, newer, older), backend.history(p.uid).await { it.size == 3 }.map { it.id })
        // another client's orders stay out
        runBlocking { backend.signOut(); backend.uid.first { it == null } }
        // Waiting for a null uid makes sure the sign-out has taken effect before the second client
        // signs in; that client's order must not reach p's history.
        val other = signedIn()
        order(other)
        // await { true } takes the first emission, which must still hold exactly p's three orders.
        assertEquals(3, backend.history(p.uid).await { true }.size)
    }

    @Test
    fun historyHoldsTheNewest50Orders() {
        val p = signedIn()
        // ids rise with the time, so the first 50 by id are the oldest
        for (i in 1..51) server.collection("orders").document("h-${p.uid}-${100 + i}").set(mapOf("clientId" to p.uid, "createdAt" to i.toLong()))
        // Ids h-uid-101 to h-uid-151 carry createdAt 1 to 51. The newest 50 run from 51 down to 2,
        // so only createdAt 1 is left out.
        val list = backend.history(p.uid).await { it.size == 50 }
        assertEquals(listOf(51L, 2L), listOf(list.first().createdAt, list.last().createdAt))
    }

    @Test
    fun cardsAreAddedAndDeletedNewestFirst() {
        val p = signedIn()
        val visa = runBlocking { backend.addCard(p.uid, "4242", "VISA", "ALI VALIYEV", "08/28") }
        // Keeps the two card creations apart in time, so Humo, the newer card, comes first.
        Thread.sleep(2)
        val humo = runBlocking { backend.addCard(p.uid, "9860", "Humo", "ALI VALIYEV", "01/27") }
        // A title joins the brand and the last four digits, so VISA and 4242 give VISA •••• 4242.
        assertEquals(listOf("Humo •••• 9860", "VISA •••• 4242"), backend.cards(p.uid).await { it.size == 2 }.map { it.title })
        runBlocking { backend.deleteCard(p.uid, humo) }
        assertEquals(listOf(visa), backend.cards(p.uid).await { it.size == 1 }.map { it.id })
    }

    @Test
    fun onlineCarsFollowThePresenceOfDrivers() {
        val presence = server.collection("presence")
        // t1 is online but busy; busy cars are still listed, with their busy flag and timestamp.
        presence.document("t1").set(mapOf("online" to true, "busy" to true, "lat" to 41.031, "lng" to 71.852, "at" to 1_000L))
        val cars = backend.onlineCars().await { list -> list.any { it.id == "t1" } }
        val t1 = cars.first { it.id == "t1" }
        assertTrue(t1.busy)
        assertEquals(1_000L, t1.at)
        // Merging online=false keeps t1's other fields but drops it from the list.
        presence.document("t1").set(mapOf("online" to false), SetOptions.merge())
        backend.onlineCars().await { list -> list.none { it.id == "t1" } }
    }

    @Test
    fun tariffAndCityDocumentsChangeFareAndZone() {
        signedIn()
        val econom = server.collection("tariffs").document("ECONOM")
        val city = server.collection("settings").document("city")
        // The seed documents are read before any change so that finally can restore them.
        val seedTariff = econom.get().result.getData()!!
        val seedCity = city.get().result.getData()!!
        try {
            val before = Fare.calc(Tariffs.of(CarClass.ECONOM), 1.0, 5.0, 0, 0).total
            // With surge 1.0 and 5 km, the new tariff gives 9 000 + 4 × 2 000 = 17 000, and
            // minPaidBy SERVICE brings minFare to 0.
            econom.set(mapOf("base" to 9_000, "perKm" to 2_000, "minPaidBy" to "SERVICE"), SetOptions.merge())
            Tariffs.current.await { it[CarClass.ECONOM]?.base == 9_000L }
            val after = Fare.calc(Tariffs.of(CarClass.ECONOM), 1.0, 5.0, 0, 0)
            assertEquals(9_000L + 4 * 2_000L, after.total)
            assertNotEquals(before, after.total)
            assertEquals(0L, Tariffs.of(CarClass.ECONOM).minFare)

            // The point lies outside the seed radius but inside a 6 km one, and a city document
            // holding only radiusKm keeps the default centre.
            assertFalse(CityZone.current.value.contains(41.0304, 71.91))
            city.set(mapOf("radiusKm" to 6))
            CityZone.current.await { it.radiusKm == 6.0 }
            assertTrue(CityZone.current.value.contains(41.0304, 71.91))
            assertEquals(41.0304, CityZone.current.value.lat, 0.0) // absent fields keep the default
        } finally {
            econom.set(seedTariff)
            city.set(seedCity)
            // Waiting for the seed values (base and minFare 8 000, radius 3.5 km) keeps later
            // tests from reading the changed ones.
            Tariffs.current.await { it[CarClass.ECONOM]?.base == 8_000L && it[CarClass.ECONOM]?.minFare == 8_000L }
            CityZone.current.await { it.radiusKm == 3.5 }
            Thread.sleep(200) // listeners of earlier sign-ins settle on the same final documents
        }
    }

    @Test
    fun theProfileIsSavedOverWhatTheServerKeepsOnTheUser() {
        val uid = signedIn().uid
        // A field kept on the user document that the client never writes.
        server.collection("users").document(uid).set(mapOf("bonus" to 5_000))
        runBlocking { backend.saveProfile(uid, "Ali", "+998901112233") }
        // The bonus of 5 000 written earlier must survive saveProfile next to the new name and
        // phone.
        assertEquals(ClientProfile(uid, "Ali", "+998901112233", 5_000), backend.profile(uid).await { it?.name == "Ali" })
    }
}
