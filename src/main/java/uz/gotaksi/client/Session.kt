/*
 * Closed set of entry states; only Ready carries data, a ClientProfile.
 */
package uz.gotaksi.client

import uz.gotaksi.client.data.ClientProfile

/** Entry-flow state. */
sealed interface Session {
    data object Loading : Session
    data object SignedOut : Session
    data object NeedName : Session
    data class Ready(val profile: ClientProfile) : Session
}
