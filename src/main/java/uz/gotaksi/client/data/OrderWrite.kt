/*
 * An order's client details, pickup and optional destination, price estimates, payment choice and
 * status, kept as one kotlinx-serializable record.
 */
package uz.gotaksi.client.data

import kotlinx.serialization.Serializable

/**
 * Only to, bonusToUse, extra, demandAdd and paymentCard have defaults, so decoding input that
 * lacks any other field fails.
 */
@Serializable
data class OrderWrite(
    val clientId: String,
    val clientName: String,
    val clientPhone: String,
    val clientRating: Double,
    val from: PlaceDoc,
    val to: PlaceDoc? = null,
    val carClass: String,
    val payment: String,
    val surge: Double,
    val estimatedPrice: Long,
    val estimatedKm: Double,
    val urgent: Boolean,
    val comment: String,
    val bonusToUse: Long? = null,
    val extra: Long? = null,
    val demandAdd: Long? = null,
    val paymentCard: String? = null,
    val status: String,
    val createdAt: Long
)
