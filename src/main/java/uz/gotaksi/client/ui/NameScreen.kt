/*
 * Registration under the logo: name and phone, then "start". A phone already confirmed by SMS is
 * filled in and locked, since the view model takes that one anyway.
 */
package uz.gotaksi.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import uz.gotaksi.client.ClientViewModel
import uz.gotaksi.client.res.Res
import uz.gotaksi.client.res.logo_go

@Composable
fun NameScreen(vm: ClientViewModel) {
    val busy by vm.busy.collectAsState()
    val verified = vm.verifiedPhone
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(verified ?: "+998 ") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(Res.drawable.logo_go), null, Modifier.size(96.dp))
        Text("Xush kelibsiz!", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Ismingiz") }, singleLine = true)
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon raqami") },
            singleLine = true, enabled = verified == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        Button({ vm.start(name, phone) }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy) { Text("Boshlash") }
    }
}
