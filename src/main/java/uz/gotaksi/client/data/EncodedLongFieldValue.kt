/*
 * Defers encoding one update value with the DSL's encode settings and pairs it with key through
 * toEncoded, encoding anew on each invoke. Values that isSpecialValue flags go to toEncoded
 * untouched.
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
class EncodedLongFieldValue(private val dsl: FieldsAndValuesUpdateDSL, private val key: String, private val value: Any?): () -> FieldAndValue {
    /**
     * Null passes through the let block as null and reaches toEncoded without being encoded.
     */
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): FieldAndValue = dsl.toEncoded(key, if (value == null || !isSpecialValue(value)) {
        value?.let { raw ->
            FirebaseEncoderImpl(EncodeSettingsImpl.Builder().also { it.copyFrom(dsl) }.buildEncodeSettings()).also {
                // Long.serializer() is tried before any type-based choice; the fallback below runs
                // only if obtaining it throws.
                it.encodeSerializableValue(kotlin.runCatching { Long.serializer() }.getOrElse {
                    // Maps use the map serializer, lists and sets the list serializer, and any
                    // other type its runtime class serializer, which fails for classes kotlinx
                    // cannot serialize.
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
