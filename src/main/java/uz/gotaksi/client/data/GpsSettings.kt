/*
 * Checks whether device location is on and, if it is not, produces a launchable request for the
 * system enable-location prompt. isOn reads the state synchronously, while resolution suspends on
 * the Play services settings check, so it needs a coroutine and an Activity.
 */
package uz.gotaksi.client.data

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import androidx.activity.result.IntentSenderRequest
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

/** GPS on/off ni tekshirish va yoqish dialogini so'rash yordamchisi. */
object GpsSettings {
    fun isOn(ctx: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(ctx.getSystemService(LocationManager::class.java)!!)

    /** GPS o'chiq bo'lsa — tizim "GPSni yoqish" dialogini ochish uchun intent; yoqiq bo'lsa null. */
    suspend fun resolution(activity: Activity): IntentSenderRequest? {
        // The request asks for high accuracy with a 3000 ms interval, and setAlwaysShow(true) asks
        // Play services to always show the dialog.
        val req = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L).build())
            .setAlwaysShow(true).build()
        return try {
            LocationServices.getSettingsClient(activity).checkLocationSettings(req).await()
            null // GPS allaqachon yoqiq
        } catch (e: ResolvableApiException) {
            // Only a resolvable failure carries a resolution, which is wrapped here for an
            // activity-result launcher.
            IntentSenderRequest.Builder(e.resolution).build()
        } catch (e: Exception) {
            // Other failures also return null, so the caller cannot tell them apart from GPS
            // already being on.
            null
        }
    }
}
