/*
 * What the client does, through the app as it starts (App, MainActivity, ClientApp) on the
 * stand-ins of stubs/, one test per feature, with the error paths the code checks. The tests act as
 * the other side (driver, admin) through the shared in-memory store.
 */
package uz.gotaksi.client

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import uz.gotaksi.client.data.CarClass
import uz.gotaksi.client.data.ClientBackend
import uz.gotaksi.client.data.OrderStatus
import uz.gotaksi.client.data.Payment
import uz.gotaksi.client.data.Place
import uz.gotaksi.navigator.CrashLog
import uz.gotaksi.navigator.GoMapBus

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ClientAppTest {
    /**
     * The host rule has order 0, so it wraps the compose rule: it is in place before MainActivity
     * launches and stays until after it is torn down.
     */
    @get:Rule(order = 0) val host = ClientHost()
    @get:Rule(order = 1) val screen = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The view model is looked up through the activity's ViewModelProvider on each call, so every
     * call returns the one the screen itself uses.
     */
    private val vm get() = ViewModelProvider(screen.activity)[ClientViewModel::class.java]
    /**
     * Orders are read and written here directly, the way the driver side would.
     */
    private val orders get() = FirebaseFirestore.getInstance().collection("orders")
    /**
     * These two fixed places serve as pickup and destination across the tests.
     */
    private val bozor = Place("Uychi dehqon bozori", 41.0321, 71.8489)
    private val shifoxona = Place("Tuman markaziy shifoxonasi", 41.0347, 71.8582)

    /** Waits while the main looper (view model, toasts) and the screen's clock (its effects) run on. */
    private fun until(check: () -> Boolean) = screen.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); screen.mainClock.advanceTimeBy(50); check() }
    /**
     * Matching is by substring, so a node only needs to contain the text.
     */
    private fun shows(text: String) = until { screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The first match is clicked. Scrolling to it is attempted first, and any failure, such as a
     * node outside a scroll container, is ignored.
     */
    private fun click(text: String) { shows(text); screen.onAllNodesWithText(text, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * The field is found as an editable node whose text contains the label, and its whole content
     * is replaced.
     */
    private fun type(field: String, value: String) { shows(field); screen.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextReplacement(value) }
    private fun toast(start: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(start) == true }
    /**
     * Reads the code from the last FirebaseAuth log line: the text after the first colon and
     * space, cut to six characters.
     */
    private fun smsCode() = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": ").take(6)

    /** Registered without SMS, on the home screen. */
    private fun signedIn(): String {
        // Starting straight with a name and phone lands on the home screen, which is awaited
        // before the uid is read.
        vm.start("Ali", "+998 90 123 45 67")
        shows("Qayerga?")
        return ClientBackend.instance.uid.value!!
    }

    private fun ordered(): String {
        // Every ordering test needs a signed-in user with both ends set before the order button is
        // pressed.
        signedIn(); vm.setFrom(bozor); vm.setTo(shifoxona)
        click("Buyurtma berish")
        shows("Haydovchi qidirilmoqda")
        return vm.ride.value!!.id
    }

    /**
     * Writes the given fields into the order, acting as the driver.
     */
    private fun driver(id: String, vararg fields: Pair<String, Any?>) { orders.document(id).update(mapOf(*fields)) }

    @Test fun startShowsLoadingThenSignIn() {
        shows("Kod yuborish")
        assertEquals(Session.SignedOut, vm.session.value)
        assertTrue(ClientPlatform.activity === screen.activity)
    }

    @Test fun crashOfTheLastRunShowsAtTheNextStart() {
        // The existing handler is saved and cleared so CrashLog.install wraps nothing. It is
        // restored after the crash has been fed to the installed handler by hand.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashLog.install(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("sinov xatosi"))
        Thread.setDefaultUncaughtExceptionHandler(before)
        // A fresh activity start is what reads the saved crash and shows it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("IllegalStateException: sinov xatosi"))
        // The neutral button copies the report; idling the looper lets the click finish before the
        // clipboard is checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("sinov xatosi"))
        // A second start finds the report already consumed, so the latest dialog is still the
        // first one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog) // shown once
    }

    @Test fun sendCodeAsksForTheCodeAndAShortNumberIsRefused() {
        // A cut-short number is refused with a toast before any code is sent. The full number then
        // reaches the code step, where it is shown in normalised form.
        type("Telefon raqami", "+998 90 12")
        click("Kod yuborish")
        toast("Telefon raqamini to'liq kiriting")
        type("Telefon raqami", "+998 90 123 45 67")
        click("Kod yuborish")
        shows("Kod +998901234567 raqamiga yuborildi")
        shows("SMS kod")
    }

    @Test fun wrongCodeIsRefusedTheRightOneSignsInAndTheNumberCanBeChanged() {
        type("Telefon raqami", "+998 91 000 00 01")
        click("Kod yuborish")
        // The first number is abandoned at the code step, so the code must match the one sent to
        // the second number.
        click("Raqamni o'zgartirish")
        type("Telefon raqami", "+998 91 000 00 02")
        click("Kod yuborish")
        // Six zeros are refused. The code read from the log then signs in, and the verified phone
        // is the normalised second number.
        type("SMS kod", "000000")
        click("Tasdiqlash")
        toast("Kod noto'g'ri yoki muddati o'tgan")
        type("SMS kod", smsCode())
        click("Tasdiqlash")
        shows("Xush kelibsiz!")
        assertEquals("+998910000002", vm.verifiedPhone)
    }

    @Test fun withoutSmsRegistersWithNameAndPhone() {
        // This number gets the send-failure toast, which leads to the no-SMS path. The form then
        // refuses a missing name before registering.
        type("Telefon raqami", "+0 998 90 123 45 67")
        click("Kod yuborish")
        toast("SMS yuborilmadi")
        click("SMSsiz kirish")
        shows("Xush kelibsiz!")
        type("Telefon raqami", "+998 90 765 43 21")
        click("Boshlash")
        toast("Ismingizni kiriting")
        type("Ismingiz", "Ali")
        click("Boshlash")
        shows("Qayerga?")
        assertEquals("Ali", (vm.session.value as Session.Ready).profile.name)
        assertEquals("+998907654321", (vm.session.value as Session.Ready).profile.phone)
    }

    @Test fun signOutAndDeleteAccount() {
        // Signs out through the menu and back in, then deletes the account; the user document must
        // be gone afterwards.
        signedIn()
        screen.onNodeWithContentDescription("Menyu").performClick()
        click("Chiqish")
        shows("Kod yuborish")
        val uid = signedIn()
        screen.onNodeWithContentDescription("Menyu").performClick()
        click("Akkauntni o'chirish")
        click("O'chirish")
        toast("Akkaunt va ma'lumotlaringiz o'chirildi")
        shows("Kod yuborish")
        assertTrue(!FirebaseFirestore.getInstance().collection("users").document(uid).get().result.exists())
    }

    @Test fun locateMeSetsThePickupFromGpsWithItsAddress() {
        signedIn()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        screen.onNodeWithContentDescription("Men shu yerdaman").performClick()
        // Fixes are fed for up to 100 rounds, one simulated second apart, until the pickup address
        // no longer ends with an ellipsis. The real 50 ms sleep gives background work actual time.
        repeat(100) {
            if (vm.from.value?.address?.endsWith("…") == false) return@repeat
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 41.0304; longitude = 71.8514; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        val from = vm.from.value!!
        assertEquals(41.0304, from.lat, 1e-4)
        assertNotEquals("Manzil aniqlanmoqda…", from.address)
        shows(from.address)
        assertTrue(vm.fromAuto.value)
    }

    @Test fun pickOnTheMapSetsTheDestinationAndRecenterMovesTheMap() {
        signedIn()
        click("Qayerga?")
        click("Xaritadan tanlash")
        shows("Xaritada boriladigan joyni bosing")
        // A breadth-first walk over the view tree, one level per step and stopping at an empty
        // level, finds the osmdroid MapView.
        val map = generateSequence(listOf(screen.activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().first { it is org.osmdroid.views.MapView } as org.osmdroid.views.MapView
        // The tap lands on the map's centre pixel, so the expected destination is that pixel's
        // projected position.
        val at = map.projection.fromPixels(map.width / 2, map.height / 2)
        val time = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same point make a plain tap.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { vm.to.value != null }
        assertEquals(at.latitude, vm.to.value!!.lat, 1e-6)
        // Recentre must raise the bus counter by exactly one.
        val before = GoMapBus.recenter.value
        screen.onNodeWithContentDescription("Markazlash").performClick()
        assertEquals(before + 1, GoMapBus.recenter.value)
    }

    @Test fun searchShowsSavedPlacesAndSetsTheDestination() {
        signedIn()
        click("Qayerga?")
        type("Qayerga?", "bo") // under 3 letters: saved places only, no geocoder
        click("Uychi dehqon bozori")
        until { vm.to.value == bozor }
        shows("Uychi dehqon bozori")
    }

    @Test fun carClassChipsShowTheEstimatePerClass() {
        signedIn(); vm.setFrom(bozor); vm.setTo(shifoxona)
        until { vm.tripRoute.value != null }
        // Business must cost more than economy for the same trip, and economy's minutes must equal
        // the routed trip's.
        val econom = vm.estimate(CarClass.ECONOM, bozor, shifoxona)!!
        val business = vm.estimate(CarClass.BUSINESS, bozor, shifoxona)!!
        assertTrue(business.price > econom.price)
        shows("${uz.gotaksi.client.ui.som(business.price)} so'm")
        assertEquals(vm.tripRoute.value!!.minutes, econom.minutes)
        click("Biznes")
        until { vm.carClass.value == CarClass.BUSINESS }
    }

    @Test fun paymentCardsCompanyCardAndBonus() {
        // A number differing from the accepted one only in its last digit is refused. The accepted
        // one is saved as Visa ending 1111, switches payment to CARD, and is then deleted.
        val uid = signedIn()
        click("Karta")
        shows("Kompaniya kartasi: 8600 1234 5678 9012")
        click("+ Karta qo'shish")
        type("Karta egasi", "ali valiyev")
        type("Muddati (OO/YY)", "08/99")
        type("Karta raqami", "4111111111111112")
        click("Saqlash")
        toast("Karta raqami noto'g'ri")
        type("Karta raqami", "4111111111111111")
        click("Saqlash")
        toast("Karta qo'shildi: Visa •••• 1111")
        shows("Visa •••• 1111  08/99")
        assertEquals(Payment.CARD, vm.payment.value)
        screen.onNodeWithContentDescription("Kartani o'chirish").performClick()
        until { vm.cards.value.isEmpty() }
        // Setting the bonus in the user document is enough for the bonus option to show its
        // amount; the narrow no-break space is part of the formatted amount.
        FirebaseFirestore.getInstance().collection("users").document(uid).update(mapOf("bonus" to 5000L))
        click("Bonusdan foydalanish (5\u202F000 so'm)")
        until { vm.useBonus.value }
    }

    @Test fun orderARideWithAComment() {
        signedIn(); vm.setFrom(bozor); vm.setTo(shifoxona)
        type("Haydovchiga izoh", "Darvoza oldida")
        click("Buyurtma berish")
        shows("Haydovchi qidirilmoqda")
        // The order document itself must carry the comment and the SEARCHING status.
        val doc = orders.document(vm.ride.value!!.id).get().result
        assertEquals("Darvoza oldida", doc.getString("comment"))
        assertEquals("SEARCHING", doc.getString("status"))
        assertEquals(bozor.address, vm.ride.value!!.from.address)
    }

    @Test fun theRideIsFollowedWithDriverEtaAndAlerts() {
        val id = ordered()
        Thread.sleep(4_100) // statuses seen in the first 4 s after start stay silent
        // Accepting with driver details and a location must show the plate and an arrival estimate
        // and vibrate with the accept pattern. Arriving then vibrates with its own pattern.
        driver(id, "status" to "ACCEPTED",
            "driver" to mapOf("name" to "Vali", "phone" to "+998901112233", "car" to "Cobalt oq", "plate" to "40 A 123 BC", "rating" to 4.9),
            "driverLocation" to com.google.firebase.firestore.GeoPoint(41.0400, 71.8600))
        shows("Haydovchi yo'lda"); shows("40 A 123 BC"); shows("daqiqada yetib keladi")
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        until { vibrator.pattern?.contentEquals(longArrayOf(0, 350, 150, 350)) == true }
        driver(id, "status" to "ARRIVED")
        shows("Haydovchi yetib keldi")
        until { vibrator.pattern?.contentEquals(longArrayOf(0, 140, 100, 550)) == true }
    }

    @Test fun comingOutCallCancelThenRateAndClose() {
        val id = ordered()
        // With the driver arrived, coming out stamps clientComingAt and calling opens the dialer
        // with the driver's number. Cancelling then ends the ride.
        driver(id, "status" to "ARRIVED", "driver" to mapOf("name" to "Vali", "phone" to "+998901112233"))
        click("Chiqyapman")
        toast("Haydovchiga xabar berildi")
        until { orders.document(id).get().result.getLong("clientComingAt") != null }
        click("Qo'ng'iroq")
        // Started activities are drained until the dial intent comes up, skipping any others.
        val dial = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals(Intent.ACTION_DIAL, dial.action); assertEquals("tel:+998901112233", dial.data.toString())
        click("Bekor qilish")
        shows("Buyurtma bekor qilindi")
        click("Yopish")
        shows("Qayerga?")
        assertNull(vm.to.value)
        // A second order is completed to reach the rating step. Five stars must be stored as
        // clientStars, and closing clears the ride.
        vm.setTo(shifoxona); click("Buyurtma berish"); shows("Haydovchi qidirilmoqda")
        val second = vm.ride.value!!.id
        driver(second, "status" to "COMPLETED")
        shows("Safar yakunlandi")
        screen.onNodeWithContentDescription("5 yulduz").performClick()
        until { orders.document(second).get().result.getLong("clientStars") == 5L }
        click("Yopish")
        until { vm.ride.value == null }
    }

    @Test fun theActiveRideIsRestoredAfterARestart() {
        val id = ordered()
        driver(id, "status" to "ACCEPTED")
        // A new view model built outside the activity must find the open order in the store on its
        // own.
        val restarted = ClientViewModel()
        until { restarted.ride.value?.id == id }
        assertEquals(OrderStatus.ACCEPTED, restarted.ride.value!!.status)
        assertTrue(restarted.isRideOpen())
    }

    @Test fun historyListsTheRidesNewestFirst() {
        // The first ride is completed and closed while a second is left open; history must list
        // the open one first.
        val first = ordered()
        driver(first, "status" to "COMPLETED"); shows("Safar yakunlandi"); click("Yopish")
        vm.setTo(bozor); click("Buyurtma berish"); shows("Haydovchi qidirilmoqda")
        screen.onNodeWithContentDescription("Menyu").performClick()
        click("Safarlar tarixi")
        shows("→ Uychi dehqon bozori"); shows("→ Tuman markaziy shifoxonasi")
        assertEquals(listOf(vm.ride.value!!.id, first), vm.history.value.map { it.id })
    }
}
