/*
 * Hosts the client Compose UI and drives startup location in order: on first composition it
 * requests location permissions, then checks GPS settings, and only then asks the view model to
 * locate the user. ClientPlatform.activity is pointed at the current instance on create and
 * resume, and cleared on destroy only while it still refers to this instance.
 */
package uz.gotaksi.client

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import uz.gotaksi.client.ui.ClientApp

class MainActivity : ComponentActivity() {
    private val vm: ClientViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientPlatform.activity = this
        // Показать лог падения прошлого запуска, если он есть.
        uz.gotaksi.navigator.CrashLog.showIfAny(this)
        enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))
        setContent {
            val scope = rememberCoroutineScope()
            // Системный диалог «Включить GPS?».
            val gpsDialog = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
                if (r.resultCode == Activity.RESULT_OK) vm.locateMe()
                else Toast.makeText(this, "GPS o'chiq: manzilni qo'lda tanlang yoki joylashuvni yoqing", Toast.LENGTH_LONG).show()
            }
            // Разрешение → системный попап «включить GPS?» → геолок.
            val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
                if (res.values.any { it }.not()) return@rememberLauncherForActivityResult
                // The GPS check runs in the composition's coroutine scope, which is cancelled when
                // this content leaves composition.
                scope.launch {
                    val intent = uz.gotaksi.client.data.GpsSettings.resolution(this@MainActivity)
                    // A null result skips the dialog and locates at once; otherwise locateMe waits
                    // for the dialog's RESULT_OK callback above.
                    if (intent == null) vm.locateMe() else gpsDialog.launch(intent)
                }
            }
            // Keyed on Unit, so the permission request fires when the content first enters
            // composition, not on every recomposition.
            LaunchedEffect(Unit) {
                perms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
            ClientApp(vm)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reclaimed on resume because another MainActivity instance may have taken the slot
        // meanwhile.
        ClientPlatform.activity = this
    }

    override fun onDestroy() {
        if (ClientPlatform.activity === this) ClientPlatform.activity = null // не гасим чужую
        super.onDestroy()
    }
}
