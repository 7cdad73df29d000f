/*
 * Android implementation of the shared phone sign-in function: Firebase phone verification through
 * PhoneAuthProvider, answered by whichever callback fires first.
 */
package uz.gotaksi.client.data

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import uz.gotaksi.client.ClientPlatform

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
