/*
 * Closed set of auth-step outcomes: a verification id, plain success, or an error message.
 */
package uz.gotaksi.client.data

/** Outcome of an auth step. */
sealed interface AuthResult {
    data class CodeSent(val verificationId: String) : AuthResult
    data object SignedIn : AuthResult
    data class Error(val message: String) : AuthResult
}
