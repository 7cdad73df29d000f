/*
 * Wraps Firebase Auth and Firestore for the client app: phone and anonymous sign-in, the user
 * profile, saved places, online cars, settings documents, saved cards and taxi orders. Reads are
 * exposed as Flows built from live snapshots, where `catch` ends the stream quietly on error and
 * the collector classes beside it turn each document into a model using the `num`, `str`, `long`
 * and `bool` field helpers.
 * Writes are suspend functions that go straight to Firestore. The only shared mutable state is the
 * signed-in uid, which an auth listener started in `init` keeps current. Phone sign-in needs
 * `startPhoneAuth` first, then `confirmCode` with the verification id it produced.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.PhoneAuthProvider
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.Direction
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.GeoPoint
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import uz.gotaksi.client.nowMs

/**
 * Firebase backend of the client app. Auth is Firebase phone-OTP:
 *   1) startPhoneAuth() → starts the verification via the platform implementation.
 *   2) confirmCode()    → signs in with the received SMS code.
 */
class ClientBackend {
    private val auth = Firebase.auth
    internal val db = Firebase.firestore
    private val orders = db.collection("orders")
    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as a sign-out, from cancelling
     * the long-running auth listener. The shown code never cancels this scope, so the listener
     * runs for the life of the instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Seeded from the restored session so `uid` is correct at once, before the listener's first
     * emission arrives.
     */
    internal val _uid = MutableStateFlow(auth.currentUser?.uid)
    val uid: StateFlow<String?> = _uid.asStateFlow()

    /** Phone number of the signed-in user; empty if none. */
    val phone: String
        get() = auth.currentUser?.phoneNumber ?: ""

    init {
        scope.launch {
            // collectLatest mirrors every sign-in, sign-out and account deletion into `_uid`, so
            // no method here sets it directly; AuthUserListener also starts the city and tariff
            // listeners for a signed-in user.
            val listener = AuthUserListener(this@ClientBackend, this)
            auth.authStateChanged.collectLatest { user -> listener(user) }
        }
    }

    /** Numeric and flag tariff fields present in the document. */
    internal fun tariffFields(d: DocumentSnapshot): Map<String, Any> = buildMap {
        // Only keys that the helper reads as a number are added, so absent fields are left out
        // rather than zeroed. For example, a document holding only base=5000 and perKm=1200 gives
        // a two-entry map.
        for (key in listOf(
            "base", "perKm", "perMin", "waitPerMin", "freeWaitMin",
            "commissionPct", "includedKm", "intercityPerKm", "minFare",
        )) {
            d.num(key)?.let { put(key, it) }
        }
        // The flag and payer fields are added under the same rule: only when present with the
        // expected type.
        d.bool("baseProRata")?.let { put("baseProRata", it) }
        d.str("minPaidBy")?.let { put("minPaidBy", it) }
    }

    // ---------- Sessions ----------

    /** Firebase phone-OTP: starts the verification via the platform implementation. */
    suspend fun startPhoneAuth(phone: String): AuthResult = platformStartPhoneAuth(phone)

    /** Confirms the code: creates the signed-in session. */
    suspend fun confirmCode(verificationId: String, code: String): AuthResult {
        return try {
            // The credential pairs the id from the earlier verification step with the SMS code.
            // Without a matching id the sign-in below throws.
            val credential = PhoneAuthProvider(auth).credential(verificationId, code)
            // This suspends until sign-in finishes. The new uid then reaches `uid` through the
            // auth listener, not through this method.
            auth.signInWithCredential(credential)
            AuthResult.SignedIn
        } catch (e: Exception) {
            // Every failure, whether a wrong code, an expired code or a network error, collapses
            // into this one fixed message.
            AuthResult.Error("Kod noto'g'ri yoki muddati o'tgan")
        }
    }

    /** Phone number from the current session (for prefills); null if none. */
    fun getAuthPhone(): String? = auth.currentUser?.phoneNumber?.takeIf { it.isNotBlank() }

    /** Ends the session. */
    fun signOut() {
        // Fire-and-forget: this returns before sign-out completes, and any failure is swallowed.
        // Observers should watch `uid` to learn when the session has ended.
        scope.launch { runCatching { auth.signOut() } }
    }

    /**
     * Deletes the account: first the profile document, then the Auth user.
     * Errors from deleting the Auth user (e.g. a recent login is required) reach the caller.
     */
    suspend fun deleteAccount() {
        // If no one is signed in, the method does nothing.
        val user = auth.currentUser ?: return
        // A failed profile delete is ignored so the Auth user deletion still runs. The profile
        // delete comes first, while the user is still signed in.
        runCatching { db.collection("users").document(user.uid).delete() }
        user.delete()
    }

    // ---------- Profile ----------

    fun profile(uid: String): Flow<ClientProfile?> =
        ProfileFlow(db.collection("users").document(uid).snapshots.catch(ProfileErrorHandler::invoke), uid)

    /** Anonymous sign-in; returns the current uid if already signed in. */
    suspend fun signInAnonymously(): String =
        auth.currentUser?.uid ?: auth.signInAnonymously().user!!.uid

    /**
     * merge=true updates only name, phone and the timestamp, and keeps any other fields already on
     * the user document. The server fills in the timestamp value.
     */
    suspend fun saveProfile(uid: String, name: String, phone: String) {
        db.collection("users").document(uid).set(
            ProfileWrite(name, phone, Timestamp.ServerTimestamp),
            merge = true,
        )
    }

    // ---------- Saved places ----------

    /** Saved places; empty list on error. */
    suspend fun savedPlaces(): List<Place> = runCatching {
        // The whole `places` collection is read. A document lacking lat, lng or name is skipped
        // instead of failing the list.
        db.collection("places").get().documents.mapNotNull { d ->
            val lat = d.num("lat") ?: return@mapNotNull null
            val lng = d.num("lng") ?: return@mapNotNull null
            Place(d.str("name") ?: return@mapNotNull null, lat, lng)
        }
    }.getOrDefault(emptyList())

    // ---------- Car locations on the map ----------

    /** Online cars (presence). */
    fun onlineCars(): Flow<List<CarSpot>> =
        OnlineCarsFlow(db.collection("presence").where { "online" equalTo true }.snapshots.catch(OnlineCarsErrorHandler::invoke))

    // ---------- Surcharge settings ----------

    /** Demand surcharge: step, maximum and the current value with its time (settings/surcharge). */
    fun surcharge(): Flow<SurchargeSettings> =
        SurchargeFlow(db.collection("settings").document("surcharge").snapshots.catch(::surchargeCatch))

    // ---------- Company (card) ----------

    /** Company card number (16 digits) and holder when payments go to the company (settings/payment). */
    fun companyCard(): Flow<Pair<String, String>?> =
        CompanyCardMapFlow(db.collection("settings").document("payment").snapshots.catch(companyCardErrorHandler))

    // ---------- Client's own cards ----------

    /** Client's saved cards (users/{uid}/cards), newest first. */
    fun cards(uid: String): Flow<List<ClientCard>> =
        CardsMappedFlow(db.collection("users").document(uid).collection("cards").snapshots.catch(cardsErrorHandler))

    /** Adds a card (only the last 4 digits of the number are stored); returns the new document id. */
    suspend fun addCard(uid: String, last4: String, brand: String, holder: String, expiry: String): String {
        // `add` creates a new document id, so calling this twice stores two cards. createdAt comes
        // from the device clock via nowMs.
        val ref = db.collection("users").document(uid).collection("cards").add(
            CardWrite(last4, brand, holder, expiry, nowMs())
        )
        return ref.id
    }

    suspend fun deleteCard(uid: String, id: String) {
        // Removes the card by its document id, as supplied by `cards(uid)`.
        db.collection("users").document(uid).collection("cards").document(id).delete()
    }

    // ---------- Bonus settings ----------

    /** Loyalty bonus: on or off, percent earned and the most earned per ride (settings/bonus). */
    fun bonusSettings(): Flow<BonusSettings> =
        BonusSettingsMappedFlow(db.collection("settings").document("bonus").snapshots.catch(::bonusSettingsCatch))

    // ---------- Orders ----------

    suspend fun createOrder(
        p: ClientProfile,
        from: Place,
        to: Place?,
        carClass: CarClass,
        payment: Payment,
        price: Long,
        km: Double,
        comment: String,
        bonusToUse: Long = 0,
        extra: Long = 0,
        demandAdd: Long = 0,
        paymentCard: String = "",
    ): String {
        // Optional amounts are sent as null when zero or below, and paymentCard is sent as null
        // when blank. For example, bonusToUse=0 becomes null, while 1500 stays 1500. The order
        // starts as SEARCHING, which is one of the statuses `activeRide` treats as active.
        val ref = orders.add(
            OrderWrite(
                clientId = p.uid,
                clientName = p.name,
                // If the profile phone is empty, fall back to the Firebase Auth phone.
                clientPhone = p.phone.ifEmpty { phone },
                clientRating = 5.0,
                from = from.placeDoc(),
                to = to?.placeDoc(),
                carClass = carClass.name,
                payment = payment.name,
                surge = 1.0,
                estimatedPrice = price,
                estimatedKm = km,
                urgent = true,
                comment = comment,
                bonusToUse = bonusToUse.takeIf { it > 0 },
                extra = extra.takeIf { it > 0 },
                demandAdd = demandAdd.takeIf { it > 0 },
                paymentCard = paymentCard.takeIf { it.isNotBlank() },
                status = "SEARCHING",
                createdAt = nowMs(),
            ),
        ) {
            // encodeDefaults=false: fields left at their defaults are omitted from the payload.
            encodeDefaults = false
        }
        // This id is the key for `ride`, `cancel`, `comingOut` and `rate`.
        return ref.id
    }

    /**
     * Stores only the address and coordinates of a Place.
     */
    private fun Place.placeDoc() = PlaceDoc(address, lat, lng)

    /** The client's current active order (the newest open one); null if none. */
    fun activeRide(uid: String): Flow<Ride?> =
        ActiveRideFlow(
            orders.where { "clientId" equalTo uid }
                .where { "status" inArray listOf("SEARCHING", "ACCEPTED", "ARRIVED", "IN_PROGRESS") }
                .snapshots
                .catch(ActiveRideCatch()::invoke)
        )

    /** Live order — live status and the driver's location. */
    fun ride(id: String): Flow<Ride?> =
        RideFlow(orders.document(id).snapshots.catch(::rideCatch))

    /** Cancel = just a status change. */
    suspend fun cancel(id: String) {
        // Both fields are written in one update. CANCELLED is not in the active status list, so
        // `activeRide` stops returning this order.
        orders.document(id).updateFields {
            "status" to "CANCELLED"
            "cancelledAt" to nowMs()
        }
    }

    /** The client says "I’m coming to the meeting point" — the driver sees it. */
    suspend fun comingOut(id: String) {
        // Each call overwrites the previous timestamp with the current device time.
        orders.document(id).updateFields { "clientComingAt" to nowMs() }
    }

    suspend fun rate(id: String, stars: Int) {
        // Stored as a Long. No range check is applied to stars here.
        orders.document(id).updateFields { "clientStars" to stars.toLong() }
    }

    /** Client's orders (history) — the newest 50. */
    fun history(uid: String): Flow<List<Ride>> =
        HistoryRidesFlow(orders.where { "clientId" equalTo uid }.orderBy("createdAt", Direction.DESCENDING).limit(50).snapshots.catch(historyErrorHandler))

    companion object {
        /**
         * Created lazily on first access, which also starts the auth listener. Code that uses
         * `instance` shares that one listener and uid flow.
         */
        val instance: ClientBackend by lazy { ClientBackend() }
    }
}

/*
 * Converts Firestore ride snapshots into the client's Ride model. The small str/num/long/bool
 * readers fetch one typed field and return null when the field is absent or its read fails. toRide
 * builds on them, filling defaults for missing scalars and unknown enum names, and uses placeOf
 * for nested places. The whole conversion runs inside runCatching, so any failure yields a null
 * Ride rather than an exception.
 */
fun DocumentSnapshot.str(k: String): String? = runCatching { get<String?>(k) }.getOrNull()
fun DocumentSnapshot.num(k: String): Double? = runCatching { get<Double?>(k) }.getOrNull()
/**
 * Reads the value as a Double first, then truncates toward zero, so 3.9 becomes 3.
 */
fun DocumentSnapshot.long(k: String): Long? = num(k)?.toLong()
fun DocumentSnapshot.bool(k: String): Boolean? = runCatching { get<Boolean?>(k) }.getOrNull()
/**
 * A null name or one matching no constant falls back to def, so an unrecognised status reads as
 * SEARCHING.
 */
private inline fun <reified T : Enum<T>> enumOr(v: String?, def: T): T =
    v?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: def

/** Snapshot hujjatini Ride ga aylantiradi. */
internal fun DocumentSnapshot.toRide(): Ride? = runCatching {
    // A missing document yields null instead of a Ride full of defaults.
    if (!exists) return null
    val driverDoc = runCatching { get<DriverDoc?>("driver") }.getOrNull()
    val loc = runCatching { get<GeoPoint?>("driverLocation") }.getOrNull()
    // The fare total is truncated to a whole Long, and it stays null when there is no fare.
    val farePrice = runCatching { get<FareDoc?>("fare") }.getOrNull()?.total?.toLong()
    Ride(
        id = id,
        from = placeOf("from") ?: Place(),
        to = placeOf("to"),
        carClass = enumOr(str("carClass"), CarClass.ECONOM),
        payment = enumOr(str("payment"), Payment.CASH),
        estimatedPrice = long("estimatedPrice") ?: 0L,
        estimatedKm = num("estimatedKm") ?: 0.0,
        status = enumOr(str("status"), OrderStatus.SEARCHING),
        driver = driverDoc?.let {
            DriverInfo(it.name, it.phone, it.car, it.plate, it.rating)
        },
        driverLat = loc?.latitude,
        driverLng = loc?.longitude,
        fareTotal = farePrice,
        km = num("km"),
        clientStars = long("clientStars")?.toInt(),
        bonusToUse = long("bonusToUse") ?: 0,
        bonusUsed = long("bonusUsed") ?: 0,
        bonusEarned = long("bonusEarned") ?: 0,
        createdAt = long("createdAt") ?: 0L,
        finishedAt = long("finishedAt"),
        clientComingAt = long("clientComingAt"),
    )
}.getOrNull()

private fun DocumentSnapshot.placeOf(field: String): Place? {
    // A missing or unreadable place gives null; toRide then uses an empty Place for "from" but
    // leaves "to" as null.
    val p = runCatching { get<PlaceDoc?>(field) }.getOrNull() ?: return null
    return Place(p.address, p.lat, p.lng)
}
