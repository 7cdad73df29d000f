/*
 * Turns fused-location fixes into live navigator state for the UI. Each fix in onFix updates
 * heading, speed and position, then resolves a destination that was waiting for GPS. It then
 * refreshes weather, advances guidance, checks the speed limit and sets the blinker, in that
 * order. Routing runs in viewModelScope coroutines and writes back into route, busy and message.
 * start and reroute reset the shared progress fields (along, lastIdx, offCount, announced) so each
 * new route is measured from zero.
 */
package uz.gotaksi.navigator

import android.app.Application
import android.location.Location
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Navigator state: GPS, destination, route, guidance progress and voice. */
class NavViewModel(app: Application) : AndroidViewModel(app) {

    // ── Live state ────────────────────────────────────────────────────────
    val me = MutableStateFlow<Pt?>(null)
    /**
     * Degrees. Only onFix changes it, so it keeps its last value while the car stands still.
     */
    val heading = MutableStateFlow(0f)          // compass/travel bearing
    /**
     * Whole km/h, clamped to 0..250.
     */
    val speedKmh = MutableStateFlow(0)

    /**
     * Display name and point. It is set before routing, so it is filled even while waiting for GPS
     * or a route.
     */
    val dest = MutableStateFlow<Pair<String, Pt>?>(null)
    val route = MutableStateFlow<NavRoute?>(null)
    val navigating = MutableStateFlow(false)
    val following = MutableStateFlow(true)

    /**
     * True while a route for a new destination is being computed; reroutes leave it alone.
     */
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    val muted = MutableStateFlow(false)
    val weather = MutableStateFlow<WeatherNow?>(null)

    /**
     * Wall-clock millis of the last weather request. Zero makes the first fix always fetch.
     */
    private var weatherAt = 0L   // only refresh every 15 minutes

    // Guidance
    val nextStep = MutableStateFlow<Step?>(null)
    /**
     * Metres along the route from the car to the next maneuver.
     */
    val toNext = MutableStateFlow(0.0)
    val remainingM = MutableStateFlow(0.0)
    /**
     * Seconds, scaled from the route's total time by the share of distance left.
     */
    val remainingS = MutableStateFlow(0.0)

    /**
     * Destination chosen before any GPS fix; onFix consumes it once.
     */
    private var pending: Pair<String, Pt>? = null
    private var routeJob: Job? = null
    /**
     * Lets a route that finishes computing start guidance by itself.
     */
    private var autoStart = false

    private val voice = NavVoice(app)

    // Spoken levels per step index; "!key" marks a level whose clip was played.
    private val announced = HashMap<Int, MutableSet<String>>()

    // ── GPS ───────────────────────────────────────────────────────────────
    private val fused = LocationServices.getFusedLocationProviderClient(app)
    /**
     * Baseline for the movement-vector heading. It is only replaced after moving more than 6 m, so
     * small jitter never turns the heading.
     */
    private var lastFix: Pt? = null
    private val cb = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // Only the newest location of a batch is used.
            r.lastLocation?.let { onFix(it) }
        }
    }

    fun startGps() {
        runCatching {
            // Asks for high-accuracy fixes about every second (never faster than 700 ms),
            // delivered on the main looper, so all state here changes on the main thread. Any
            // exception, for instance when location permission is absent, is swallowed and no
            // updates arrive.
            fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                    .setMinUpdateIntervalMillis(700L).build(),
                cb, Looper.getMainLooper())
        }
    }
    fun stopGps() { runCatching { fused.removeLocationUpdates(cb) } }

    /**
     * Previous fix and its time, replaced on every fix, for deriving speed when the device gives
     * none.
     */
    private var lastSpeedFix: Pair<Pt, Long>? = null

    private fun onFix(l: Location) {
        val pt = Pt(l.latitude, l.longitude)
        // Heading: GPS bearing while moving → movement vector → keep the old.
        when {
            // The device bearing is used only above 2 m/s.
            l.hasBearing() && l.hasSpeed() && l.speed > 2f -> heading.value = l.bearing
            lastFix != null && Geo.dist(lastFix!!, pt) > 6.0 ->
                heading.value = Geo.bearing(lastFix!!, pt).toFloat()
        }
        // Speed: device value → computed from the two last fixes.
        val now = System.currentTimeMillis()
        // Example: 15 m between fixes 1.0 s apart gives 15 m/s. Gaps of 0.3 s or less give null,
        // which avoids dividing by tiny intervals.
        val derived = lastSpeedFix?.let { (prev, prevT) ->
            val dt = (now - prevT) / 1000.0
            if (dt > 0.3) Geo.dist(prev, pt) / dt else null
        }
        // The value here is in metres per second. Device speed wins above 0.3 m/s, then the
        // derived speed, else zero.
        val mps = if (l.hasSpeed() && l.speed > 0.3f) l.speed.toDouble() else derived ?: 0.0
        // Example: 12.5 m/s × 3.6 = 45 km/h.
        speedKmh.value = (mps * 3.6).toInt().coerceIn(0, 250)
        lastSpeedFix = pt to now

        if (lastFix == null || Geo.dist(lastFix!!, pt) > 6.0) lastFix = pt
        me.value = pt

        // A pending destination was waiting for the first fix.
        pending?.let { p -> pending = null; setDestination(p.first, p.second) }

        // Current weather — at most once per 15 min.
        if (now - weatherAt > 15 * 60_000) {
            // Set before the request, so fixes arriving while it runs don't launch duplicates.
            weatherAt = now
            viewModelScope.launch {
                val w = WeatherApi.now(pt)
                // On failure weatherAt is moved back to 14 minutes ago, so the 15-minute check
                // passes again one minute later.
                if (w != null) weather.value = w
                else weatherAt = now - 14 * 60_000 // error — retry in a minute
            }
        }

        // progress receives the speed in metres per second.
        if (navigating.value) progress(pt, mps)
        checkLimit(pt)
        updateBlink(now)
    }

    // ── Turn-signal blinker (yo'nalish chiroqlari) ──────────────────────────
    // While navigating: before a right/left turn → that side, before a U-turn →
    // left. Free driving: if heading changes by ≥22° over the last seconds
    // (a lane change / turn) → the matching side for a few seconds.
    // 0 = off, -1 = left, +1 = right.
    val turnBlink = MutableStateFlow(0)
    private var freeSide = 0
    private var freeUntil = 0L
    private val headHist = ArrayDeque<Pair<Long, Float>>() // (time, heading)

    private fun updateBlink(now: Long) {
        // Heading history (~4 s) for free-drive lane detection.
        headHist.addLast(now to heading.value)
        // Drops entries older than 4 s but always keeps at least one.
        while (headHist.size > 1 && now - headHist.first().first > 4_000) headHist.removeFirst()

        val step = nextStep.value
        var auto = 0
        // The maneuver side is shown only between 3 and 130 m before the turn.
        if (navigating.value && step != null && toNext.value in 3.0..130.0) {
            auto = when {
                // U-turn is tested first, so it signals left whatever else its text contains.
                step.action == "uturn" -> -1
                step.action?.contains("right") == true -> 1
                step.action?.contains("left") == true -> -1
                else -> 0
            }
        }
        // Lane-change detection runs only without guidance and at 6 km/h or more.
        if (!navigating.value && speedKmh.value >= 6) {
            // Heading change over the last ~3 s = moving right/left (lane change).
            val old = headHist.firstOrNull { now - it.first <= 3_000 }?.second
            if (old != null) {
                // Wraps the difference into -180..180. Old 350° and new 10° give (10 − 350 + 540)
                // % 360 − 180 = 20, a change to the right.
                val diff = ((heading.value - old + 540f) % 360f) - 180f
                if (abs(diff) >= 22f) {
                    freeSide = if (diff > 0) 1 else -1
                    // The side stays lit for 2.5 s after the last qualifying change.
                    freeUntil = now + 2_500
                }
            }
        }
        turnBlink.value = when {
            // A route-based side overrides the free-drive side.
            auto != 0 -> auto
            !navigating.value && now < freeUntil -> freeSide
            else -> 0
        }
    }

    // ── Speed limit ───────────────────────────────────────────────────────
    // Limit of the nearest road matching the current heading.
    val speedLimit = MutableStateFlow<Int?>(null)
    // Flips to true after two fixes in a row over the limit.
    val overSpeed = MutableStateFlow(false)
    /**
     * Consecutive fixes more than 5 km/h over the limit.
     */
    private var overCount = 0
    /**
     * Time of the last warning, for a 20 s cooldown.
     */
    private var overWarnAt = 0L

    private fun checkLimit(p: Pt) {
        // When no road is found, the limit becomes null and the over-limit streak resets.
        val snap = RoadData.nearest(p, 25.0, heading.value.toDouble())
        val lim = snap?.let { RoadData.limit(it.road) }
        speedLimit.value = lim
        // Example: with a limit of 60, 66 km/h counts, while 65 km/h resets the streak.
        overCount = if (lim != null && speedKmh.value > lim + 5) overCount + 1 else 0
        overSpeed.value = overCount >= 2
        val now = System.currentTimeMillis()
        // overCount equals 2 only once per streak, so a long stretch over the limit warns once. It
        // warns again only after a reset and 20 s.
        if (overCount == 2 && now - overWarnAt > 20_000) {
            overWarnAt = now
            // tone is null when the generator could not be created; then only the vibration
            // happens.
            if (!voice.muted) tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            buzz(2)
        }
    }

    private val tone by lazy {
        // Music stream at volume 85 of 100, created on the first warning.
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 85) }.getOrNull()
    }

    // ── Destination & routing ─────────────────────────────────────────────
    fun navigateTo(name: String, p: Pt) {
        // Set before the early return, so a re-press also allows auto-start.
        autoStart = true
        // Re-pressing on the destination that is already set (while the route
        // is being built or ready) must not reset it; a ready route is started.
        if (dest.value?.let { Geo.dist(it.second, p) < 30 } == true &&
            (route.value != null || busy.value || pending != null)) {
            // A point within 30 m counts as the same destination.
            if (route.value != null && !navigating.value) start()
            return
        }
        // Guidance on the old route ends before the new destination is set.
        stop()
        setDestination(name, p)
    }

    fun setDestination(name: String, p: Pt) {
        dest.value = name to p
        // A failure to save the recent place is ignored, and routing continues.
        runCatching { NavPlaces.addRecent(getApplication(), NavPlaces.Place(name, p)) }
        val from = me.value
        if (from == null) {                     // wait for the first GPS fix
            // onFix calls this again with the first fix.
            pending = name to p
            message.value = "GPS signali kutilmoqda…"
            return
        }
        pending = null
        // A route still being built for an earlier destination is dropped.
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            busy.value = true
            route.value = NavRouting.route(from, p)
            if (route.value == null) message.value = "Yöl topilmadi. Internetni tekşiring"
            else if (autoStart && dest.value?.second == p) { busy.value = false; start(); return@launch }
            route.value?.let { r ->
                // Debug logs: route geometry in chunks of 60 points, then the steps.
                r.points.chunked(60).forEachIndexed { i, chunk ->
                    android.util.Log.d("NavRouteGeo", "$i " + chunk.joinToString(";") { "%.6f,%.6f".format(java.util.Locale.US, it.lng, it.lat) })
                }
                r.steps.forEach {
                    android.util.Log.d("NavRouteStep", "${it.along.toInt()} ${it.type} ${it.modifier} ${it.action}")
                }
            }
            busy.value = false
            // Reached only when the route was not auto-started.
            following.value = false
        }
    }

    /**
     * stop runs first, so guidance ends before route becomes null.
     */
    fun clearDestination() { stop(); dest.value = null; route.value = null }

    // ── Start / stop guidance ─────────────────────────────────────────────
    fun start() {
        val r = route.value ?: return
        along = 0.0; lastIdx = 0; offCount = 0
        // Step indexes belonged to the previous route, so old announcements are forgotten.
        announced.clear()
        navigating.value = true
        following.value = true
        remainingM.value = r.meters; remainingS.value = r.seconds
        voice.say("nav_route_ready")
        // record the visit into Recents + usage
        dest.value?.let { d ->
            runCatching { NavPlaces.recordVisit(getApplication(), d.first, d.second) }
        }
        // Speed zero means d1k and d2k, if their window is hit here, are marked done without
        // speaking.
        me.value?.let { progress(it, 0.0) }   // announce immediately if already close
    }

    fun stop() {
        // Keeps route and dest, so start can resume on the same route.
        navigating.value = false
        nextStep.value = null
    }

    // ── TTS test/control ──────────────────────────────────────────────────
    fun toggleMute() {
        // NavVoice holds the real flag; muted mirrors it for the UI.
        voice.muted = !voice.muted
        muted.value = voice.muted
    }
    fun sayClip(name: String) = voice.say(name)

    /**
     * Location updates are removed when the ViewModel is destroyed.
     */
    // The tone exists only once a warning was given.
    override fun onCleared() { stopGps(); if (overWarnAt != 0L) tone?.release(); super.onCleared() }

    // ── Progress along the route ──────────────────────────────────────────
    private var along = 0.0
    private var lastIdx = 0
    /**
     * Consecutive fixes more than 45 m off the route.
     */
    private var offCount = 0
    /**
     * Time of the last reroute, for an 8 s cooldown.
     */
    private var lastReroute = 0L
    private fun reroute(from: Pt) {
        val to = dest.value?.second ?: return
        lastReroute = System.currentTimeMillis()
        // Tries a route that honours the current heading first, then one without it. If both fail,
        // the old route stays.
        viewModelScope.launch {
            // Prefer a path that starts in the direction we're heading.
            val r = NavRouting.route(from, to, heading.value)
                ?: NavRouting.route(from, to) ?: return@launch
            // Same resets as start, since indexes and distances belong to the new route.
            route.value = r; along = 0.0; lastIdx = 0; offCount = 0
            announced.clear()
            voice.say("nav_rerouted")
        }
    }

    private fun progress(p: Pt, speed: Double) {
        val r = route.value ?: return
        // Projects the fix onto the route, searching from lastIdx. It yields the distance along
        // the route, the offset from it and the segment index.
        val (a, off, idx) = Geo.project(p, r, lastIdx)
        if (off > 45) {                               // off the route
            offCount++
            // Re-route only once it's real (not a GPS blip): a few bad fixes
            // in a row and a cooldown between recomputations.
            if (offCount >= 3 && System.currentTimeMillis() - lastReroute > 8_000) reroute(p)
            return
        }
        offCount = 0
        // Accepts positions up to 30 m behind the current progress. Larger backward jumps are
        // ignored, so progress never falls back far.
        if (a >= along - 30) {                        // ignore jumps back of more than 30 m
            along = a
            lastIdx = idx
        }
        val rem = max(0.0, r.meters - along)
        remainingM.value = rem
        // Example: a 10 000 m, 900 s route with 4 000 m left gives 360 s.
        remainingS.value = if (r.meters > 0) r.seconds * rem / r.meters else 0.0

        // Arrival
        dest.value?.second?.let { d ->
            if (Geo.dist(p, d) < 30 || rem < 20) {
                // Arrival means within 30 m of the destination or under 20 m of route left.
                // Clearing dest and route ends guidance completely.
                voice.say("nav_arrived")
                navigating.value = false; nextStep.value = null
                message.value = "Manzilga yetib keldingiz"
                dest.value = null; route.value = null
                return
            }
        }

        // The next maneuver: the first one AFTER the car
        val idxStep = r.steps.indexOfFirst { it.along > along + 8 && it.action != null }
        // Steps less than 8 m ahead count as reached, and steps without an action are skipped.
        // With none left, nothing is announced.
        if (idxStep < 0) { nextStep.value = null; return }
        val st = r.steps[idxStep]
        val dd = st.along - along
        nextStep.value = st
        toNext.value = dd

        announce(idxStep, st, dd, speed)
    }

    // Distance triggers, from far to near: (distance in m, clip key).
    private val levels = listOf(2000.0 to "d2k", 1000.0 to "d1k", 500.0 to "d500",
        300.0 to "d300", 200.0 to "d200", 100.0 to "d100", 35.0 to "now")

    private fun announce(i: Int, st: Step, dd: Double, speed: Double) {
        val action = st.action ?: return
        // Keys for this step, kept until start or reroute clears the map.
        val done = announced.getOrPut(i) { HashSet() }
        // Each level is handled once per step; at most one phrase per fix.
        //
        // Window +1.5 s of speed, wider at the far end.
        val overshoot = 1.5 * speed
        // Levels are checked far to near. Trace: dd 520 m at 20 m/s gives an overshoot of 30. d2k
        // and d1k are skipped unmarked because dd is below 1700 and 850. The d500 window 425..530
        // holds, so d500 is spoken.
        for ((lvl, key) in levels) {
            if (key in done) continue
            // Band is 15% of the level, at least 25 m: 2000 gives 300, 300 gives 45, 100 gives 25.
            val band = if (key == "now") 25.0 else max(25.0, lvl * 0.15)
            if (dd > lvl + overshoot) continue        // too far — not our turn yet
            if (dd < lvl - band) continue             // passed too fast
            // Marked before the checks below, so a dropped level is never retried.
            done.add(key)
            // Far levels only at speed; 300/200 m are dropped once a farther
            // phrase was spoken, 200 m also after 300 m.
            if (key == "d1k" && speed < 9) return
            // d1k needs 9 m/s (about 32 km/h) and d2k needs 15 m/s (54 km/h). When slower, the
            // level is marked done silently.
            if (key == "d2k" && speed < 15) return
            if (key in listOf("d200", "d300") &&
                listOf("!d2k", "!d1k", "!d500").any { it in done }) return
            if (key == "d200" && "!d300" in done) return
            // The clip name joins the level and the action; "!" records that the clip was actually
            // played.
            voice.say("nav_${key}_$action"); done.add("!$key")
            Log.d("NavVoice", "$key $action d=${dd.toInt()}")
            // The "now" level vibrates twice, 100 m once.
            if (key == "d100" || key == "now") buzz(if (key == "now") 2 else 1)
            return
        }
        return  // nothing spoken; next tick waits for a matching distance
    }

    private fun buzz(times: Int) {
        runCatching {
            // Without a vibrator service it returns quietly; exceptions are swallowed.
            val v = getApplication<Application>().getSystemService(Vibrator::class.java) ?: return
            // Two pulses: 90 ms on, 110 ms off, 90 ms on; otherwise one 120 ms pulse. -1 means no
            // repeat.
            val pat = if (times == 2) longArrayOf(0, 90, 110, 90) else longArrayOf(0, 120)
            v.vibrate(VibrationEffect.createWaveform(pat, -1))
        }
    }
}
