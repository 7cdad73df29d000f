/*
 * Provides the Android implementations of the shared platform functions: plain HTTP GET, GPS fixes
 * from the fused location provider, geocoding, Firebase phone sign-in, and place names from local
 * road and POI data. Every function suspends, and most move blocking work to Dispatchers.IO or the
 * main thread as needed. platformCurrentLocation first runs bestFix, which gathers location
 * updates and hands them to averageFix. If that yields nothing, it falls back to a one-shot
 * current location. Failures in most of these functions come back as null rather than exceptions.
 */
package uz.gotaksi.client.data

import android.annotation.SuppressLint
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

import uz.gotaksi.client.ClientPlatform
import uz.gotaksi.navigator.Geo
import uz.gotaksi.navigator.Pt
import uz.gotaksi.navigator.PoiData
import uz.gotaksi.navigator.RoadData

// Android uchun platforma implementatsiyalari.

suspend fun httpGet(url: String, userAgent: String, timeoutMs: Int): String? =
    withContext(Dispatchers.IO) {
        // Any failure returns null instead of throwing, whether from a malformed URL, a timeout,
        // or an HTTP error status that makes inputStream throw.
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                // The same timeoutMs applies separately to connecting and to each read, so the
                // total time can exceed it.
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                setRequestProperty("User-Agent", userAgent)
                inputStream.bufferedReader().use { it.readText() }
            }
        }.getOrNull()
    }

/**
 * Eng yaxshi GPS fix — Play Services FLP orqali. Avval 12 s ichida aniq fixlarni yig'ib
 * o'rtachalaymiz; hech narsa chiqmasa — bir martalik joriy lokatsiya zaxirada.
 */
suspend fun platformCurrentLocation(): Pair<Double, Double>? = runCatching {
    val client = LocationServices.getFusedLocationProviderClient(ClientPlatform.app)
    // bestFix runs on Main because its callbacks and Handler use the main looper, so the fixes
    // list is only touched on one thread.
    val sharp = withContext(Dispatchers.Main) {
        // The 12 s outer limit is a backstop, because bestFix normally finishes itself after 10 s,
        // possibly with null.
        withTimeoutOrNull(12_000) { bestFix(client) }
    }
    sharp ?: run {
        // Zaxira: bir martalik joriy lokatsiya
        val req = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(15_000)
            .setMaxUpdateAgeMillis(120_000)
            .build()
        // The fallback accepts a cached fix up to 2 minutes old and waits up to 15 s for a new
        // one; a null Location becomes a null result.
        client.getCurrentLocation(req, null).await()?.let { it.latitude to it.longitude }
    }
}.getOrNull()

/**
 * Updates'dan yangi (≤10 s) va aniq (≤60 m) fixlarni yig'amiz; 3 ta ≤5 m fix yig'ilsa
 * yoki 10 s o'tsa — yig'ilganlarni o'rtachalaymiz.
 */
@SuppressLint("MissingPermission")
private suspend fun bestFix(client: FusedLocationProviderClient): Pair<Double, Double>? =
    kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        val fixes = mutableListOf<Location>()
        val handler = Handler(Looper.getMainLooper())
        // lateinit lets finish() refer to the callback before the callback object is created.
        lateinit var cb: LocationCallback
        // finish() can be reached from both the 3-fix shortcut and the 10 s timer; the isActive
        // check makes only the first call resume.
        fun finish() {
            runCatching { client.removeLocationUpdates(cb) }
            handler.removeCallbacksAndMessages(null)
            if (cont.isActive) cont.resume(averageFix(fixes))
        }
        cb = object : LocationCallback() {
            override fun onLocationResult(r: LocationResult) {
                for (loc in r.locations) {
                    // Age is computed on the elapsed-realtime clock, which stays unaffected by
                    // wall-clock changes. For example, a fix stamped 12,000,000,000 ns before now
                    // is 12,000 ms old and is dropped.
                    val ageMs = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000
                    if (ageMs > 10_000 || !loc.hasAccuracy() || loc.accuracy > 60f) continue
                    fixes += loc
                }
                // 3 ta yaxshi fix yig'ilsa — darhol o'rtachala, kutmaymiz
                if (fixes.count { it.accuracy <= 5f } >= 3) finish()
            }
        }
        // This asks for an update about every 1 s, but updates may arrive every 400 ms. Updates
        // are held back until an accurate location is available.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(400)
            .setWaitForAccurateLocation(true)
            .build()
        client.requestLocationUpdates(req, cb, Looper.getMainLooper())
        handler.postDelayed({ finish() }, 10_000) // GPS topa olmasa — yig'ilganini bering
        // On cancellation, such as the outer 12 s timeout, this stops updates and the timer
        // without resuming.
        cont.invokeOnCancellation {
            runCatching { client.removeLocationUpdates(cb) }
            handler.removeCallbacksAndMessages(null)
        }
    }

/**
 * Eng aniq fixga nisbatan oyna (×1.5 yoki +2 m) ichidagi fixlarni aniqlik bo'yicha
 * og'irlik bilan o'rtachalaydi. Fix bo'lmasa — null.
 */
private fun averageFix(list: List<Location>): Pair<Double, Double>? {
    if (list.isEmpty()) return null
    val bestAcc = list.minOf { it.accuracy }
    // For best accuracy 4 m, the tolerance is max(6, 6) = 6 m. For 2 m it is max(3, 4) = 4 m, and
    // for 10 m it is max(15, 12) = 15 m. The +2 m term dominates below 4 m.
    val tolerance = maxOf(1.5f * bestAcc, bestAcc + 2f)          // yaxshi GPSda tor, yomonda keng
    val inBand = list.filter { it.accuracy <= tolerance }
    // Inverse-variance og'irlik — aniqroq fixlar ko'proq ta'sir qiladi
    var sw = 0.0; var swLat = 0.0; var swLng = 0.0
    for (l in inBand) {
        // Clamping at 1 m keeps a zero or tiny accuracy from producing an infinite or overwhelming
        // weight.
        val acc = l.accuracy.toDouble().coerceAtLeast(1.0)
        val w = 1.0 / (acc * acc)
        sw += w; swLat += w * l.latitude; swLng += w * l.longitude
    }
    // With accuracies of 4 m and 6 m, the weights are 1/16 and 1/36, so the 4 m fix gets about 69%
    // of the influence. sw is never zero, because inBand always contains the best fix.
    return swLat / sw to swLng / sw
}

/**
 * Only the first address line is copied into AddressParts.
 */
private fun parts(a: Address) = AddressParts(a.thoroughfare, a.subThoroughfare, a.subLocality, a.locality, a.getAddressLine(0))
private fun geocoder() = Geocoder(ClientPlatform.app, Locale.forLanguageTag("uz-Latn-UZ"))

suspend fun platformReverse(lat: Double, lng: Double): AddressParts? = withContext(Dispatchers.IO) {
    runCatching { geocoder().getFromLocation(lat, lng, 1)?.firstOrNull()?.let(::parts) }.getOrNull()
}

suspend fun platformSearch(query: String, s: Double, w: Double, n: Double, e: Double): List<Pair<AddressParts, LatLng>> =
    withContext(Dispatchers.IO) {
        // Without a geocoder backend, this returns an empty list. Otherwise the results are capped
        // at 8 and limited to the box with lower-left corner (s, w) and upper-right corner (n, e).
        if (!Geocoder.isPresent()) return@withContext emptyList()
        geocoder().getFromLocationName(query, 8, s, w, n, e)
            .orEmpty()
            .map { parts(it) to LatLng(it.latitude, it.longitude) }
    }

/** Telefon → SMS kodi (PhoneAuthProvider orqali). Auto-verify bo'lsa — darhol kirilgan. */
suspend fun platformStartPhoneAuth(phone: String): AuthResult {
    // Phone verification needs a foreground activity, so sign-in is refused when none is
    // registered.
    val activity = ClientPlatform.activity ?: return AuthResult.Error("Ilova oynasi topilmadi")
    val auth = FirebaseAuth.getInstance()
    // Whichever callback fires first decides the result. A later auto-verification after
    // onCodeSent is ignored by the isActive checks.
    return suspendCancellableCoroutine { cont ->
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(cred: PhoneAuthCredential) {
                // Auto-verified credentials are signed in right away, so the caller gets SignedIn
                // instead of a code to enter.
                auth.signInWithCredential(cred).addOnCompleteListener { t ->
                    if (cont.isActive) cont.resume(
                        if (t.isSuccessful) AuthResult.SignedIn
                        else AuthResult.Error(t.exception?.localizedMessage ?: "Kirib bo'lmadi"))
                }
            }
            override fun onVerificationFailed(e: FirebaseException) {
                if (cont.isActive) cont.resume(AuthResult.Error(e.localizedMessage ?: "SMS yuborilmadi"))
            }
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                // The verification id must be kept to build a credential from the SMS code the
                // user types.
                if (cont.isActive) cont.resume(AuthResult.CodeSent(id))
            }
        }
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phone).setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity).setCallbacks(callbacks).build()
        )
    }
}

/** Oxirgi ma'lum joy — FLP keshidan. */
suspend fun platformLastLocation(): Pair<Double, Double>? = runCatching {
    // This returns the cached location without requesting a fix, so it may be stale or null.
    LocationServices.getFusedLocationProviderClient(ClientPlatform.app)
        .lastLocation.await()?.let { it.latitude to it.longitude }
}.getOrNull()

/**
 * Joy nomini lokal ma'lumotlardan olamiz:
 *  1) RoadData — yaqindagi (45 m) yo'l/ko'cha nomi;
 *  2) PoiData — yaqindagi do'kon/orientir (70 m) → «X yonida» ko'rinishida.
 * Topilmasa null.
 */
suspend fun platformLocalName(lat: Double, lng: Double): String? = runCatching {
    val ctx = ClientPlatform.app
    // Map sahnasi yuklanmagan bo'lsa ham — shu yerda o'z lokal ma'lumotini yuklab olamiz
    RoadData.load(ctx.applicationContext)
    // Both loads use the application context, so they work even when no map screen has run.
    PoiData.load(ctx.applicationContext)
    val p = Pt(lat, lng)
    // Only a road within 45 m with a non-blank name is used.
    val road = RoadData.nearest(p, 45.0)?.road?.name?.takeIf { it.isNotBlank() }
    // This scans every named POI and keeps the closest one under 70 m.
    val poi = PoiData.list.asSequence()
        .filter { it.name.isNotBlank() }
        .map { it to Geo.dist(it.at, p) }
        .filter { it.second < 70.0 }
        .minByOrNull { it.second }?.first
    val landmark = poi?.let { it.name + " yonida" }
    // The landmark comes before the road, for example "X yonida, Y". With neither, the empty
    // string becomes null.
    listOfNotNull(landmark, road).joinToString(", ").takeIf { it.isNotBlank() }
}.getOrNull()
