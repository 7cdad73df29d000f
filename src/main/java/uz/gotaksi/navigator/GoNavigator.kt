/*
 * Shows a navigation screen toward one target. GPS and the screen-on flag are tied to the screen's
 * time in composition, and NavScreen is drawn under a white theme with the brand primary color.
 */
package uz.gotaksi.navigator

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun GoNavigator(
    target: Pt,
    title: String,
    onClose: () -> Unit,
    bottomBar: (@Composable () -> Unit)? = null,
) {
    val vm: NavViewModel = viewModel()
    val context = LocalContext.current

    // Keyed on Unit, so this setup runs once while the screen stays in composition; if the context
    // is not an Activity, the screen-on flag is skipped.
    DisposableEffect(Unit) {
        vm.startGps()
        (context as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            vm.stop()
            vm.stopGps()
            (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Keyed only on the coordinates, so a new title alone does not restart navigation.
    LaunchedEffect(target.lat, target.lng) { vm.navigateTo(title, target) }
    BackHandler(onBack = onClose)

    val colors = lightColorScheme(primary = brand, background = Color.White, surface = Color.White)
    MaterialTheme(colorScheme = colors) {
        NavScreen(vm, true, onClose, bottomBar)
    }
}
