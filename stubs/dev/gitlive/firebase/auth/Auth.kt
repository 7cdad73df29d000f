/*
 * Stand-in for the dev.gitlive Firebase Auth SDK (dev.gitlive.firebase.auth), over the
 * com.google.firebase.auth stand-in: suspend sign-ins, the auth state as a Flow, phone
 * credentials.
 */
package dev.gitlive.firebase.auth

import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import com.google.firebase.auth.AuthCredential as NativeAuthCredential
import com.google.firebase.auth.AuthResult as NativeAuthResult
import com.google.firebase.auth.FirebaseAuth as NativeFirebaseAuth
import com.google.firebase.auth.FirebaseUser as NativeFirebaseUser
import com.google.firebase.auth.PhoneAuthCredential as NativePhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider as NativePhoneAuthProvider

val Firebase.auth: FirebaseAuth get() = FirebaseAuth(NativeFirebaseAuth.getInstance())

class FirebaseAuth(val android: NativeFirebaseAuth) {
    val currentUser: FirebaseUser? get() = android.currentUser?.let(::FirebaseUser)

    /** The current user at once, then every sign-in and sign-out. */
    val authStateChanged: Flow<FirebaseUser?>
        get() = callbackFlow {
            val listener = NativeFirebaseAuth.AuthStateListener { trySend(it.currentUser?.let(::FirebaseUser)) }
            android.addAuthStateListener(listener)
            awaitClose { android.removeAuthStateListener(listener) }
        }

    suspend fun signInAnonymously() = AuthResult(android.signInAnonymously().await())
    suspend fun signInWithCredential(authCredential: AuthCredential) = AuthResult(android.signInWithCredential(authCredential.android).await())
    suspend fun signOut() = android.signOut()
}

class AuthResult(val android: NativeAuthResult) {
    val user: FirebaseUser? get() = android.user?.let(::FirebaseUser)
}

class FirebaseUser(val android: NativeFirebaseUser) {
    val uid: String get() = android.uid
    val phoneNumber: String? get() = android.phoneNumber
    suspend fun delete() { android.delete().await() }
}

open class AuthCredential(open val android: NativeAuthCredential)

class PhoneAuthCredential(override val android: NativePhoneAuthCredential) : AuthCredential(android)

class PhoneAuthProvider(val auth: FirebaseAuth) {
    fun credential(verificationId: String, smsCode: String) =
        PhoneAuthCredential(NativePhoneAuthProvider.getCredential(verificationId, smsCode))
}
