/*
 * Picks the client screen from the view model's session state and lays a short-lived message
 * bubble over it. Each message from vm.messages goes to nativeToast first, and only messages it
 * declines become the in-app toast, which an effect clears after 2.5 seconds.
 */
package uz.gotaksi.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uz.gotaksi.client.ClientViewModel
import uz.gotaksi.client.Session
import uz.gotaksi.client.nativeToast

@Composable
fun ClientApp(vm: ClientViewModel) = GoTheme {
    // Holds at most one message, so a newer one replaces the one on screen.
    var toast by remember { mutableStateOf<String?>(null) }
    // Messages the platform cannot show natively are shown as an in-app toast
    LaunchedEffect(Unit) {
        vm.messages.collect { event ->
            if (!nativeToast(event)) toast = event
        }
    }
    // Keyed on the text, so each new message restarts the 2500 ms timer; setting it back to null
    // relaunches the effect, which then does nothing.
    LaunchedEffect(toast) { if (toast != null) { delay(2500); toast = null } }

    val session = vm.session.collectAsState()
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
        when (val s = session.value) {
            Session.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Go.accent)
            // When noSms is true, signed-out users skip the sign-in screen and go straight to
            // entering a name.
            Session.SignedOut -> if (vm.noSms.collectAsState().value) NameScreen(vm) else AuthScreen(vm)
            Session.NeedName -> NameScreen(vm)
            is Session.Ready -> HomeScreen(vm, s.profile)
        }
        // Drawn after the screen in the same Box, so it sits on top, 96 dp above the bottom edge.
        toast?.let {
            Text(
                it, Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xE6222428))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White, fontSize = 14.sp,
            )
        }
    }
}
