/*
 * Sign-in by phone: the number and "send code" first, then the SMS code with "confirm" and "change
 * number" once the view model holds a verification id. When sending failed, "without SMS" switches
 * the view model to the name screen.
 */
package uz.gotaksi.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import uz.gotaksi.client.ClientViewModel

@Composable
fun AuthScreen(vm: ClientViewModel) {
    val verificationId by vm.verificationId.collectAsState()
    val smsFailed by vm.smsFailed.collectAsState()
    val busy by vm.busy.collectAsState()
    var phone by remember { mutableStateOf("+998 ") }
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Kirish", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        if (verificationId == null) {
            Text("Telefon raqamingizga SMS kod yuboramiz", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon raqami") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            Button({ vm.sendCode(phone) }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy) { Text("Kod yuborish") }
            if (smsFailed) TextButton({ vm.noSms.value = true }, Modifier.fillMaxWidth()) { Text("SMSsiz kirish") }
        } else {
            Text("Kod ${vm.phoneEntered} raqamiga yuborildi", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(),
                label = { Text("SMS kod") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Button({ vm.confirmCode(code) }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy) { Text("Tasdiqlash") }
            TextButton({ code = ""; vm.resetPhone() }, Modifier.fillMaxWidth()) { Text("Raqamni o'zgartirish") }
        }
    }
}
