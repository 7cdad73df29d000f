/*
 * Holds all client-side state for the taxi ordering screens in one ViewModel: sign-in and profile,
 * the order form, live GPS pickup, address search, saved cards and the active ride. Almost every
 * stream hangs off backend.uid through flatMapLatest, so signing out or switching user swaps each
 * dependent flow (profile, settings, cars, cards, history) for its empty default. User-facing text
 * goes out through a buffered channel read as messages, and busy marks a running backend call. An
 * order sets rideId, which drives ride, which drives one-time status notifications, and closeRide
 * clears it to return to a fresh form.
 */
package uz.gotaksi.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import uz.gotaksi.client.data.AuthResult
import uz.gotaksi.client.data.BonusSettings
import uz.gotaksi.client.data.CarClass
import uz.gotaksi.client.data.CarSpot
import uz.gotaksi.client.data.CityZone
import uz.gotaksi.client.data.ClientBackend
import uz.gotaksi.client.data.ClientCard
import uz.gotaksi.client.data.ClientProfile
import uz.gotaksi.client.data.Fare
import uz.gotaksi.client.data.Geo
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.client.data.OrderStatus
import uz.gotaksi.client.data.Payment
import uz.gotaksi.client.data.Place
import uz.gotaksi.client.data.Ride
import uz.gotaksi.client.data.Routing
import uz.gotaksi.client.data.SurchargeSettings
import uz.gotaksi.client.data.Tariffs
import uz.gotaksi.client.ui.distanceKm

class ClientViewModel(internal val backend: ClientBackend = ClientBackend.instance) : ViewModel() {

    /**
     * Buffered, so messages raised before the UI starts collecting wait in the channel;
     * receiveAsFlow hands each message to only one collector.
     */
    private val messagesChannel = Channel<String>(Channel.BUFFERED)
    val messages = messagesChannel.receiveAsFlow()
    /**
     * trySend never suspends; if the buffer is already full the message is dropped rather than
     * blocking the caller.
     */
    private fun say(m: String) { messagesChannel.trySend(m) }

    // ---- Identity ----
    val session: StateFlow<Session> = backend.uid
        .transformLatest { uid -> ProfileSessionSwitch(this@ClientViewModel).invoke(this, uid) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Session.Loading)

    /**
     * Null unless the session is Ready, which is why order() silently does nothing before sign-in
     * and profile completion.
     */
    private val profile: ClientProfile? get() = (session.value as? Session.Ready)?.profile

    val busy = MutableStateFlow(false)

    // ---- Registration (telefon + kod) ----
    val verificationId = MutableStateFlow<String?>(null)
    var phoneEntered = ""; private set
    // SMS yuborib bo'lmadi
    val smsFailed = MutableStateFlow(false)
    val noSms = MutableStateFlow(false)  // "SMSsiz kirish" tanlangan

    /**
     * Builds "+" plus the digits only and needs at least 11 digits; for example "+998 90 123 45
     * 67" becomes "+998901234567" (13 characters) and passes.
     */
    fun sendCode(phone: String) {
        val digits = phone.filter { it.isDigit() }
        val local = "+$digits"
        if (local.length < 12) { say("Telefon raqamini to'liq kiriting: +998 XX XXX XX XX"); return }
        phoneEntered = local
        viewModelScope.launch {
            busy.value = true
            when (val r = backend.startPhoneAuth(local)) {
                is AuthResult.CodeSent -> verificationId.value = r.verificationId
                is AuthResult.Error -> {
                    // Setting smsFailed lets the UI offer the no-code path; known "SMS not
                    // enabled" errors get a friendlier text, anything else is shown raw.
                    smsFailed.value = true
                    val m = r.message
                    val tushunarli = if (m.contains("BILLING", true) || m.contains("not allowed", true)
                        || m.contains("disabled", true)) "SMS xizmati hali yoqilmagan. Hozircha kodsiz kirishingiz mumkin"
                        else "SMS yuborilmadi: $m"
                    say(tushunarli)
                }
                is AuthResult.SignedIn -> {}
            }
            busy.value = false
        }
    }

    /**
     * Does nothing without a pending verificationId; any result other than Error clears it, so the
     * code-entry step closes.
     */
    fun confirmCode(code: String) {
        val v = verificationId.value ?: return
        viewModelScope.launch {
            busy.value = true
            when (val r = backend.confirmCode(v, code.trim())) {
                is AuthResult.Error -> say(r.message)
                else -> verificationId.value = null
            }
            busy.value = false
        }
    }

    fun resetPhone() { verificationId.value = null }

    val verifiedPhone: String? get() = backend.getAuthPhone()

    /**
     * A phone confirmed by SMS takes priority over the typed one; either way it must be exactly
     * "+998" plus nine digits (13 characters).
     */
    fun start(name: String, phone: String) {
        // Telefon raqami tasdiqlangan bo'lsa o'sha olinadi, aks holda foydalanuvchi kiritgan raqam +998 ko'rinishida
        val authPhone = backend.getAuthPhone() ?: "+" + phone.filter { it.isDigit() }
        if (name.isBlank()) { say("Ismingizni kiriting"); return }
        if (authPhone.length != 13 || !authPhone.startsWith("+998")) { say("Telefon raqamini to'liq kiriting: +998 XX XXX XX XX"); return }
        viewModelScope.launch {
            busy.value = true
            try {
                // Anonymous sign-in must come first so saveProfile has a uid; the session flow
                // then moves through NeedName to Ready by itself.
                val uid = backend.signInAnonymously()
                backend.saveProfile(uid, name.trim(), authPhone)
            } catch (e: Throwable) { say("Kirib bo'lmadi: ${e.message}") }
            busy.value = false
        }
    }
    fun signOut() = backend.signOut()
    fun deleteAccount() { viewModelScope.launch {
        runCatching { backend.deleteAccount() }
            .onSuccess { say("Akkaunt va ma'lumotlaringiz o'chirildi") }
            .onFailure { say("O'chirib bo'lmadi: ${it.message}") }
    } }

    // ---- Order form ----
    val from = MutableStateFlow<Place?>(null)
    val to = MutableStateFlow<Place?>(null)
    val carClass = MutableStateFlow(CarClass.ECONOM)
    val payment = MutableStateFlow(Payment.CASH)
    val comment = MutableStateFlow("")
    val useBonus = MutableStateFlow(false)

    /**
     * Follows the backend's settings while signed in; signed out it holds the default BonusSettings.
     */
    val bonusSettings: StateFlow<BonusSettings> = backend.uid
        .transformLatest { u -> BonusSettingsSwitch(this@ClientViewModel).invoke(this, u) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, BonusSettings())

    val surcharge = backend.uid
        .transformLatest { u -> surchargeFlatMap(this, u, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SurchargeSettings())

    // Hozirgi talab ustamasi
    fun addonNow(): Long = surcharge.value.demandNow()

    /**
     * Re-enables auto tracking, shows a placeholder address at once, then reverse-geocodes; the
     * address is written only if from still holds the same coordinates, so a newer fix is never
     * overwritten by a slow lookup.
     */
    fun locateMe() {
        fromAuto.value = true      // foydalanuvchi "shu yerdaman"ni bosdi — endi avto-GPS'da quvamiz
        viewModelScope.launch {
            locating.value = true
            val loc = Geo.currentLocation()
            if (loc == null) { say("Joylashuvni aniqlab bo'lmadi. GPS yoqilganini tekshiring"); locating.value = false; return@launch }
            from.value = Place("Manzil aniqlanmoqda…", loc.first, loc.second)   // darhol "Aniqlanmoqda"
            locating.value = false
            // manzilni orqa fonda aniqlaymiz. [from] allaqachon keyingi fiks bilan
            // almashgan bo'lsa — eskisini yozmaymiz
            val addr = Geo.reverse(loc.first, loc.second)
            val cur = from.value
            if (cur != null && cur.lat == loc.first && cur.lng == loc.second) from.value = Place(addr, loc.first, loc.second)
            locating.value = false
        }
    }

    // ---- Live GPS — doimiy kuzatuv ----
    val locating = MutableStateFlow(false)
    val fromAuto = MutableStateFlow(true)   // true: avto-GPS yangilab tursin (qo'lda manzil tanlansa — to'xtaydi)

    /**
     * Never returns on its own; the caller runs it in a coroutine scope and stops it by
     * cancelling. Each pass works only while auto mode is on and no ride exists, then waits 25
     * seconds.
     */
    suspend fun autoLocateLoop() {
        while (true) {
            if (fromAuto.value && ride.value == null) {        // faqat yangi buyurtma oldidan quvamiz
                if (from.value == null) locating.value = true
                // Tez birinchi fiks: keshdagi joylashuvni darhol ko'rsatamiz
                if (from.value == null) Geo.lastLocation()?.takeIf { fromAuto.value && from.value == null }?.let { loc ->
                    from.value = Place("Manzil aniqlanmoqda…", loc.first, loc.second); locating.value = false
                }
                // Aniq fiks — joylashuv haqiqatan o'zgarganda (~5m)
                Geo.currentLocation()?.let { loc ->
                    val same = from.value?.let { p ->
                        p.hasCoords && p.address != "Manzil aniqlanmoqda…" && distanceKm(p.lat, p.lng, loc.first, loc.second) <= 0.005
                    } == true
                    // A new fix counts as movement unless it lies within 0.005 km (5 m) of a
                    // pickup whose address is already resolved.
                    if (!same && fromAuto.value) {
                        val old = from.value
                        // Within 50 m the old address is kept while the new one is looked up, so
                        // the label does not flash back to the placeholder on small GPS drift.
                        val nearOld = old?.takeIf { it.hasCoords && distanceKm(it.lat, it.lng, loc.first, loc.second) < 0.05 }
                        from.value = Place(nearOld?.address ?: "Manzil aniqlanmoqda…", loc.first, loc.second)
                        locating.value = false
                        val addr = Geo.reverse(loc.first, loc.second)
                        from.value?.let { cur -> if (cur.lat == loc.first && cur.lng == loc.second) from.value = Place(addr, loc.first, loc.second) }
                    }
                }
                // Manzil "Aniqlanmoqda…"da qolib ketgan bo'lsa — koordinata bo'yicha manzilni qayta so'raymiz
                from.value?.takeIf { it.address == "Manzil aniqlanmoqda…" && it.hasCoords }?.let { p ->
                    val addr = Geo.reverse(p.lat, p.lng)
                    // Retries a placeholder left unresolved, but writes only if from is still that
                    // same place.
                    if (from.value == p) from.value = Place(addr, p.lat, p.lng)
                }
                locating.value = false
            }
            delay(25_000)
        }
    }

    /**
     * A manual choice turns auto GPS off so the loop stops moving the pickup.
     */
    fun setFrom(p: Place) { fromAuto.value = false; from.value = p }   // qo'lda tanlandi — avto-GPS ustiga yozmasin
    fun setTo(p: Place?) { to.value = p }
    /** Xaritadan nuqta tanlandi — manzilni aniqlab qo'yamiz */
    fun pickOnMap(lat: Double, lng: Double, asDestination: Boolean) {
        viewModelScope.launch { PickOnMapAction(lat, lng, asDestination, this@ClientViewModel).run() }
    }

    private var saved: List<Place>? = null
    /**
     * Saved places are loaded on the first search and then reused for the ViewModel's life. Every
     * word of the normalized query must appear in a saved address; at most 6 saved hits come
     * first, and global results are added only for trimmed queries of 3 or more characters,
     * skipping addresses already among the saved hits.
     */
    suspend fun search(q: String): List<Place> {
        val all = saved ?: backend.savedPlaces().also { saved = it }
        val parts = norm(q).split(" ").filter { it.isNotEmpty() }
        val savedHits = if (parts.isEmpty()) emptyList()
            else all.filter { p -> parts.all { norm(p.address).contains(it) } }.take(6)
        if (q.trim().length < 3) return savedHits
        // Global qidiruv: saqlanganlarda bor manzillar takrorlanmaydi
        val global = Geo.search(q)
        return savedHits + global.filter { p -> savedHits.none { it.address == p.address } }
    }

    /**
     * Lowercases, drops apostrophe and quote variants and collapses whitespace, so "Qo'yliq
     * Bozori" and "qoʻyliq bozori" both become "qoyliq bozori".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("['’‘ʻʼ`\"]"), "").replace(Regex("\\s+"), " ").trim()

    // Mashinalarning so'nggi nuqtasi va burchagi
    internal val carHeading = HashMap<String, Pair<LatLng, Float>>()

    /**
     * Free cars reported in the last 3 minutes; CarSpotCollector keeps each car's heading per id.
     */
    val freeCars: StateFlow<List<CarSpot>> = CarSpotFlow(backend.uid
        .transformLatest { u -> onlineCarsFlatMap(this, u, this@ClientViewModel) }, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ---- Kompaniya kartasi ----
    val companyCard: StateFlow<Pair<String, String>?> = backend.uid
        .transformLatest { u -> companyCardFlatMap(this, u, this@ClientViewModel) }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Works only while a ride is loaded; the status change then arrives through the ride flow.
     */
    fun cancelRide() {
        val r = ride.value ?: return
        viewModelScope.launch { runCatching { backend.cancel(r.id) }.onFailure { say("Bekor qilib bo'lmadi") } }
    }

    // ---- Manzillar yo'nalishi ----
    /** Tanlangan manzillar orasidagi yo'nalish; null while the route for new places is computed. */
    val tripRoute: StateFlow<Routing.Route?> = combine(from, to, ::combineTripPlaces)
        .transformLatest { emit(null); emit(routeForPlaces(it)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Har daqiqada yangilanadigan hozirgi vaqt */
    val now = flow { while (true) { emit(nowMs()); delay(60_000) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, nowMs())

    /**
     * Needs both ends with coordinates. The route comes from tripRoute, which follows the from and
     * to flows; without it, straight-line distance × 1.3 at 25 km/h is used: 10 km straight gives
     * 13 km and 13/25×3600 = 1872 s, shown as 31 minutes (never less than 1). Price is the Fare
     * total for the class plus the current demand addon.
     */
    fun estimate(c: CarClass, f: Place?, t: Place?): Estimate? {
        if (f == null || t == null || !f.hasCoords || !t.hasCoords) return null
        // Marshrut bo'lmasa — to'g'ri chiziq masofasi × 1.3, 25 km/soat tezlik bilan
        val route = tripRoute.value
        val km = route?.km ?: (distanceKm(f.lat, f.lng, t.lat, t.lng) * 1.3)
        val sec = if (route != null) route.minutes * 60L else (km / 25 * 3600).toLong()
        val price = CityZone.current.value.let { z ->
            val outKmEst = z.outKmEstimate(f.lat, f.lng, t.lat, t.lng, km)
            Fare.calc(Tariffs.of(c), 1.0, km, sec, 0L, outKmEst).total + addonNow()
        }
        return Estimate(km, (sec / 60).toInt().coerceAtLeast(1), price)
    }

    // ---- Saqlangan kartalar ----
    val cards = backend.uid
        .transformLatest { u -> cardsFlatMap(this, u, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val cardId = MutableStateFlow<String?>(null)
    /**
     * Falls back to the first saved card when nothing is selected or the selected id is gone; null
     * only with no cards.
     */
    fun selectedCard(): ClientCard? = cards.value.firstOrNull { it.id == cardId.value } ?: cards.value.firstOrNull()

    fun addCard(number: String, expiry: String, holder: String, onDone: () -> Unit) {
        val u = backend.uid.value ?: return
        val digits = number.filter { it.isDigit() }
        val exp = expiry.filter { it.isDigit() }
        // Luhn — noto'g'ri raqamni oldindan tutib qolish uchun
        fun luhn(s: String): Boolean {
            var sum = 0; var alt = false
            for (ch in s.reversed()) { var n = ch - '0'; if (alt) { n *= 2; if (n > 9) n -= 9 }; sum += n; alt = !alt }
            return sum % 10 == 0
        }
        val mm = exp.take(2).toIntOrNull() ?: 0
        val yy = exp.drop(2).take(2).toIntOrNull() ?: 0
        val (cYear, cMM) = currentYearMonth()
        val cYY = cYear % 100
        if (digits.length != 16 || !luhn(digits)) { say("Karta raqami noto'g'ri — tekshirib qayta kiriting"); return }
        if (exp.length != 4 || mm !in 1..12) { say("Amal qilish muddatini OO/YY ko'rinishida kiriting, masalan 08/28"); return }
        // A card stays valid through its expiry month: "0828" is rejected only after August of the
        // year ending in 28.
        if (yy < cYY || (yy == cYY && mm < cMM)) { say("Karta muddati o'tgan"); return }
        // Order matters: "5614" must be tested before the generic "5" prefix, or those cards would
        // be labelled Mastercard.
        val brand = when {
            digits.startsWith("8600") || digits.startsWith("5614") -> "Uzcard"
            digits.startsWith("9860") -> "Humo"; digits.startsWith("4") -> "Visa"
            digits.startsWith("5") || digits.startsWith("2") -> "Mastercard"; else -> "Karta"
        }
        viewModelScope.launch {
            runCatching {
                // Only the last four digits, brand, upper-cased holder (at most 60 characters) and
                // MM/YY reach the backend, never the full number.
                backend.addCard(u, digits.takeLast(4), brand,
                    holder.trim().uppercase().take(60), "${two(mm.toLong())}/${two(yy.toLong())}")
            }.onSuccess {
                // The new card becomes the selection and payment switches to card, so the next
                // order uses it.
                cardId.value = it; payment.value = Payment.CARD
                say("Karta qo'shildi: $brand •••• ${digits.takeLast(4)}"); onDone()
            }.onFailure { say("Karta saqlanmadi: internetni tekshiring") }
        }
    }
    fun deleteCard(id: String) {
        val u = backend.uid.value ?: return
        viewModelScope.launch { runCatching { backend.deleteCard(u, id) }.onSuccess { say("Karta o'chirildi") }.onFailure { say("Karta o'chirilmadi: internetni tekshiring") } }
    }

    /**
     * Pickup is required but destination is optional; with no destination the estimate is null and
     * price and km go out as 0. The whole profile bonus is applied when useBonus is on, and a card
     * title is sent only for card payment.
     */
    fun order() {
        val p = profile ?: return
        val f = from.value ?: run { say("Qayerdan ketishingizni tanlang"); return }
        val t = to.value
        val est = estimate(carClass.value, f, t)
        viewModelScope.launch {
            busy.value = true
            runCatching {
                val card = if (payment.value == Payment.CARD) selectedCard()?.title ?: "" else ""
                backend.createOrder(
                    p, f, t, carClass.value, payment.value, est?.price ?: 0L, est?.km ?: 0.0,
                    comment.value.trim(),
                    if (useBonus.value) p.bonus else 0L,
                    demandAdd = surcharge.value.demandNow(),
                    paymentCard = card,
                )
            }.onSuccess { rideId.value = it }
                .onFailure { say("Buyurtma yuborilmadi: ${it.message}") }
            busy.value = false
        }
    }

    /** Mijoz chiqyapti — haydovchiga xabar beriladi */
    fun comingOut() {
        val r = ride.value ?: return
        viewModelScope.launch { runCatching { backend.comingOut(r.id) }.onSuccess { say("Haydovchiga xabar berildi: chiqyapsiz") }.onFailure { say("Yuborilmadi — internetni tekshiring") } }
    }

    // ---- Active ride ----
    internal val rideId = MutableStateFlow<String?>(null)
    val ride: StateFlow<Ride?> = rideId
        .transformLatest { id -> rideFlatMap(this, id, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val history: StateFlow<List<Ride>> = backend.uid
        .transformLatest { u -> historyFlatMap(this, u, this@ClientViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Properties and init blocks run in declaration order, so rideId and ride must stay above this
     * block. RideAlertCollector's id:status key alerts each status of each ride once, even if the
     * ride flow re-emits it.
     */
    init {
        // Buyurtma holati o'zgarganda har holat uchun bir marta xabarnoma
        viewModelScope.launch {
            val notified = HashSet<String>(); val startedAt = nowMs()
            ride.collect(RideAlertCollector(notified, startedAt))
        }
    }

    // Kirilgach faol buyurtmani qayta topamiz: ilova yopilsa ham buyurtma yo'qolmasin
    private var restoreJob: Job = viewModelScope.launch {
        // Every time a user signs in with no ride loaded, the active ride is looked up again, so
        // an order survives the app being closed; a null result leaves the form state as it is.
        backend.uid.collect(ActiveRideCollector(this@ClientViewModel, this))
    }

    fun rate(stars: Int) {
        val r = ride.value ?: return
        viewModelScope.launch { runCatching { backend.rate(r.id, stars) } }
    }

    /**
     * Keeps pickup, car class and payment for the next order, but clears destination, comment and
     * bonus use.
     */
    fun closeRide() {
        rideId.value = null
        to.value = null
        comment.value = ""
        useBonus.value = false
    }

    /**
     * False with no ride; any status other than completed or cancelled counts as open.
     */
    fun isRideOpen(): Boolean {
        val s = ride.value?.status ?: return false
        return s != OrderStatus.COMPLETED && s != OrderStatus.CANCELLED
    }

}
