/*
 * Holds a user profile's name, phone and creation time, and marks it serializable so that
 * `BaseTimestampSerializer` encodes `createdAt`.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.BaseTimestamp
import dev.gitlive.firebase.firestore.BaseTimestampSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ProfileWrite(
    val name: String,
    val phone: String,
    @Serializable(with = BaseTimestampSerializer::class) val createdAt: BaseTimestamp,
)
