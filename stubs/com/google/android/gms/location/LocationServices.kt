/*
 * Stand-in for Google Play services' fused location provider and location settings client
 * (com.google.android.gms.location), which are another program on a device. Only the members the
 * app calls are here, backed by android.location.LocationManager's GPS provider, so Robolectric's
 * ShadowLocationManager can feed fixes or switch location off. Tasks and ResolvableApiException
 * are the real play-services-tasks / basement classes.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
    @JvmStatic fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(ms: Long) = apply { minUpdateIntervalMillis = ms }
        /**
         * The flag is ignored here, while the real builder keeps it in the request.
         */
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

class CurrentLocationRequest private constructor(val priority: Int, val durationMillis: Long, val maxUpdateAgeMillis: Long) {
    class Builder {
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L
        fun setPriority(p: Int) = apply { priority = p }
        fun setDurationMillis(ms: Long) = apply { durationMillis = ms }
        fun setMaxUpdateAgeMillis(ms: Long) = apply { maxUpdateAgeMillis = ms }
        fun build() = CurrentLocationRequest(priority, durationMillis, maxUpdateAgeMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()
    /**
     * Only the GPS provider is used, while the fused client also draws on other sources.
     */
    private val provider = LocationManager.GPS_PROVIDER

    val lastLocation: Task<Location?> get() = Tasks.forResult(manager.getLastKnownLocation(provider))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        // The request's priority and intervalMillis are ignored here. Updates come at
        // minUpdateIntervalMillis with no distance threshold.
        manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /** A known fix no older than maxUpdateAge, else the next fix within duration, else null. */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val known = manager.getLastKnownLocation(provider)
        if (known != null && (SystemClock.elapsedRealtimeNanos() - known.elapsedRealtimeNanos) / 1_000_000 <= request.maxUpdateAgeMillis)
            return Tasks.forResult(known)
        // With GPS off, the result is null at once, and no update is awaited.
        if (!manager.isProviderEnabled(provider)) return Tasks.forResult(null)
        val source = TaskCompletionSource<Location?>()
        val handler = Handler(Looper.getMainLooper())
        lateinit var listener: LocationListener
        val done = { fix: Location? ->
            manager.removeUpdates(listener); handler.removeCallbacksAndMessages(null); source.trySetResult(fix)
        }
        listener = LocationListener { done(it) }
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        handler.postDelayed({ done(null) }, request.durationMillis)
        token?.onCanceledRequested { done(null) }
        return source.task
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests += request }
        fun setAlwaysShow(show: Boolean) = this
        fun build() = LocationSettingsRequest(requests)
    }
}

class LocationSettingsResponse

/** Location off: fails with a ResolvableApiException whose resolution opens the location settings. */
class SettingsClient internal constructor(private val activity: Activity) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        // Only whether location is on is checked here. The request's contents are ignored, while
        // the real client checks them against the device settings.
        if (LocationManagerCompat.isLocationEnabled(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager))
            return Tasks.forResult(LocationSettingsResponse())
        val open = PendingIntent.getActivity(activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", open)))
    }
}
