/*
 * Defers encoding one update value with the update DSL's encode settings, then pairs the result
 * with its field key through toEncoded. Values flagged by isSpecialValue bypass the encoder;
 * others are encoded afresh on each call.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.FieldsAndValuesUpdateDSL
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.firestore.internal.FieldAndValue
import dev.gitlive.firebase.internal.EncodeSettingsImpl
import dev.gitlive.firebase.internal.FirebaseEncoderImpl
import dev.gitlive.firebase.internal.FirebaseListSerializer
import dev.gitlive.firebase.internal.FirebaseMapSerializer
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

/** Encodes [value] with the settings of [dsl] and pairs it with [key]; special Firestore values are passed through unchanged. */
class EncodedStringFieldValue(private val dsl: FieldsAndValuesUpdateDSL, private val key: String, private val value: Any?): () -> FieldAndValue {
    /**
     * A null value yields null from the let block and is handed to toEncoded as null; no !!
     * applies here.
     */
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): FieldAndValue = dsl.toEncoded(key, if (value == null || !isSpecialValue(value)) {
        // The settings builder is filled from dsl, so encoding follows the update's own
        // configuration.
        value?.let { raw ->
            FirebaseEncoderImpl(EncodeSettingsImpl.Builder().also { it.copyFrom(dsl) }.buildEncodeSettings()).also {
                // String.serializer() is tried first; only if obtaining it throws is a serializer
                // picked from the runtime type of raw.
                it.encodeSerializableValue(kotlin.runCatching { String.serializer() }.getOrElse {
                    when (raw) {
                        is Map<*, *> -> FirebaseMapSerializer()
                        is List<*> -> FirebaseListSerializer()
                        is Set<*> -> FirebaseListSerializer()
                        else -> raw::class.serializer()
                    }
                } as SerializationStrategy<Any>, raw)
            }.value
        }
    } else {
        value
    })
}
