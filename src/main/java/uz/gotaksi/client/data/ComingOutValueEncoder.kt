/*
 * Builds one encoded field-and-value entry for a Firestore update when it is invoked. Special
 * values pass through unchanged, and null stays null. Any other value goes through a
 * FirebaseEncoderImpl configured from the DSL's encode settings. A Long takes the Long
 * serializer, and any other value the type-based choice. The key and the encoded value then go to
 * the DSL's toEncoded.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.FieldsAndValuesUpdateDSL
import dev.gitlive.firebase.firestore.internal.FieldAndValue
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.serializer

// Maxsus qiymatlar o'zgarishsiz qoladi, qolganlari DSL sozlamalari bilan
// Long serializatori orqali kodlanadi.
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
private class ComingOutValueEncoder(
    private val dsl: FieldsAndValuesUpdateDSL,
    private val key: String,
    private val value: Any?,
) : () -> FieldAndValue {
    override fun invoke(): FieldAndValue {
        // Special values skip encoding, so they reach toEncoded as the same object.
        val encodedValue = if (value != null && value.isSpecialValue()) {
            value
        } else {
            // The settings are copied from the DSL, so encoding follows whatever options the
            // caller set on it.
            val encodeSettings = dev.gitlive.firebase.internal.EncodeSettingsImpl.Builder().apply {
                copyFrom(dsl)
            }.buildEncodeSettings()
            if (value != null) {
                val encoder = dev.gitlive.firebase.internal.FirebaseEncoderImpl(encodeSettings)
                // The cast to SerializationStrategy<Any> lets the Long serializer and every
                // fallback share the single encode call below.
                val serializer: kotlinx.serialization.SerializationStrategy<Any> = runCatching {
                    check(value is Long)
                    @Suppress("UNCHECKED_CAST")
                    kotlinx.serialization.serializer<Long>() as kotlinx.serialization.SerializationStrategy<Any>
                }.getOrElse {
                    // In the fallback, maps use the Firebase map serializer, and both lists and
                    // sets use the list serializer.
                    @Suppress("UNCHECKED_CAST")
                    when (value) {
                        is Map<*, *> -> dev.gitlive.firebase.internal.FirebaseMapSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                        is List<*> -> dev.gitlive.firebase.internal.FirebaseListSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                        is Set<*> -> dev.gitlive.firebase.internal.FirebaseListSerializer() as kotlinx.serialization.SerializationStrategy<Any>
                        else -> {
                            // Any other type gets the serializer of its runtime class, looked up
                            // through value::class.
                            value::class.serializer() as kotlinx.serialization.SerializationStrategy<Any>
                        }
                    }
                }
                // The encoder keeps its output internally, and the next line reads it back through
                // encoder.value.
                encoder.encodeSerializableValue(serializer, value)
                encoder.value
            } else {
                // A null value goes to toEncoded as null without touching the encoder.
                null
            }
        }
        return dsl.toEncoded(key, encodedValue)
    }
}
