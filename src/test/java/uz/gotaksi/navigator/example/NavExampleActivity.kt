/*
 * The navigator example: a host activity that shows GoNavigator toward one place, and the
 * application it runs in under Robolectric, which starts the replacement server (routing, search,
 * tiles, weather), lets the activity be found as its manifest entry would, and grants location.
 */
package uz.gotaksi.navigator.example

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.robolectric.Shadows.shadowOf
import uz.gotaksi.navigator.GoNavigator
import uz.gotaksi.navigator.Pt
import uz.gotaksi.stubs.ReplacementServer

class NavExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GoNavigator(Pt(41.0350, 71.8470), "Markaziy shifoxona", onClose = ::finish) }
    }
}

class NavExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ReplacementServer.start()
        shadowOf(packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = NavExampleActivity::class.java.name; packageName = this@NavExampleApp.packageName
        })
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
