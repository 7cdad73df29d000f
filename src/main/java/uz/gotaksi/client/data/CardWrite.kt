package uz.gotaksi.client.data

import kotlinx.serialization.Serializable

/** To'lov kartasi haqida metadata. Haqiqiy PAN/CVV saqlanmaydi — faqat oxirgi 4 raqam, turi, egasi va muddati. */
@Serializable data class CardWrite(val last4: String, val brand: String, val holder: String, val expiry: String, val createdAt: Long)
