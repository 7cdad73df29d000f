/*
 * Stand-in for Firebase Authentication's Android SDK (com.google.firebase.auth), a sign-in
 * service that can't be had here. Anonymous sign-in makes a new uid. Phone verification sends no
 * SMS: it makes a 6-digit code, writes it to the log (tag FirebaseAuth) and signs in only with that
 * code for that verification id; one phone number keeps one uid. The session lives as long as the
 * process. Tasks are the real play-services-tasks.
 */
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random

open class AuthCredential internal constructor()

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?) {
    fun delete(): Task<Void> = FirebaseAuth.getInstance().deleteUser(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val phoneUids = HashMap<String, String>()
    /** verification id -> (phone number, code) */
    internal val pending = HashMap<String, Pair<String, String>>()

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    private fun signIn(user: FirebaseUser?): Task<AuthResult> {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(user))
    }

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(newUid(), null))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Every credential is cast to a phone credential, so any other kind throws
        // ClassCastException here. The real SDK accepts several credential types.
        val c = credential as PhoneAuthCredential
        val (phone, code) = synchronized(pending) { pending[c.verificationId] }
            ?: return Tasks.forException(FirebaseException("unknown or expired verification id"))
        if (c.smsCode != code) return Tasks.forException(FirebaseException("invalid verification code"))
        return signIn(FirebaseUser(synchronized(phoneUids) { phoneUids.getOrPut(phone, ::newUid) }, phone))
    }

    fun signOut() { signIn(null) }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    internal fun deleteUser(user: FirebaseUser): Task<Void> {
        synchronized(phoneUids) { phoneUids.values.remove(user.uid) }
        if (currentUser?.uid == user.uid) signIn(null)
        return Tasks.forResult(null)
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth, internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phone = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { phone = phoneNumber }
        /**
         * The timeout is ignored here, and verification never times out.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phone, checkNotNull(callbacks) { "callbacks not set" })
    }
    companion object { @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth) }
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        /** No SMS goes out: the code is logged, as the verification's only trace. */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            if (!options.phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                options.callbacks.onVerificationFailed(FirebaseException("invalid phone number: ${options.phoneNumber}"))
                return
            }
            val id = UUID.randomUUID().toString()
            val code = Random.nextInt(100_000, 1_000_000).toString()
            synchronized(options.auth.pending) { options.auth.pending[id] = options.phoneNumber to code }
            Log.i("FirebaseAuth", "SMS code for ${options.phoneNumber}: $code (verification $id; stand-in, no SMS sent)")
            // onVerificationCompleted is never called here: sign-in always goes through the logged
            // code, with no automatic verification.
            options.callbacks.onCodeSent(id, ForceResendingToken())
        }

        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
