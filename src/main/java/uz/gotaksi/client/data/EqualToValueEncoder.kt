/*
 * Produces the encoded form of an equality-filter value when invoked, with three outcomes: special
 * values unchanged, null as null, and anything else through the encoder. It follows the same steps
 * as ComingOutValueEncoder. It differs in the serializer it tries first, and it returns the raw
 * encoded value instead of a FieldAndValue.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.FilterBuilder
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.serializer

// `equalTo` qiymatini kodlaydi: FilterBuilder sozlamalaridan `EncodeSettingsImpl` quradi
// va maxsus bo'lmagan qiymatni String serializatori orqali kodlaydi.
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
private class EqualToValueEncoder(
    private val value: Any?,
    private val builder: FilterBuilder,
) : () -> Any? {
    override fun invoke(): Any? {
        // This early return skips building encode settings for special values.
        if (value != null && value.isSpecialValue()) return value

        val encodeSettings = dev.gitlive.firebase.internal.EncodeSettingsImpl.Builder().apply {
            copyFrom(builder)
        }.buildEncodeSettings()

        // Null skips the encoder, although the settings have already been built at this point.
        return if (value != null) {
            val encoder = dev.gitlive.firebase.internal.FirebaseEncoderImpl(encodeSettings)
            // The cast lets the String serializer and the fallback serializers share the single
            // encode call below.
            val serializer: kotlinx.serialization.SerializationStrategy<Any> = runCatching {
                check(value is String)
                @Suppress("UNCHECKED_CAST")
                kotlinx.serialization.serializer<String>() as kotlinx.serialization.SerializationStrategy<Any>
            }.getOrElse {
                // Zaxira: qiymat turiga qarab serializator tanlanadi.
                @Suppress("UNCHECKED_CAST")
                when (value) {
                    is Map<*, *> -> dev.gitlive.firebase.internal.FirebaseMapSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                    is List<*> -> dev.gitlive.firebase.internal.FirebaseListSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                    is Set<*> -> dev.gitlive.firebase.internal.FirebaseListSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                    else -> {
                        // This is the last fallback: a type other than a map, list or set uses the
                        // serializer of its runtime class.
                        value::class.serializer() as kotlinx.serialization.SerializationStrategy<Any>
                    }
                }
            }
            // The encoder writes into itself, and encoder.value then holds the result that is
            // returned to the caller.
            encoder.encodeSerializableValue(serializer, value)
            encoder.value
        } else null
    }
}
