/*
 * Defers encoding one filter value until invoked, using a copy of the filter builder's encode
 * settings. Values flagged by isSpecialValue are returned as they are; anything else goes through
 * a fresh Firebase encoder on every call, with no caching.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.FilterBuilder
import dev.gitlive.firebase.firestore.isSpecialValue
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

/** Encodes [value] with the settings of [builder]; special Firestore values are passed through unchanged. */
class EncodedInArrayValue(private val value: Any?, private val builder: FilterBuilder): () -> Any {
    /**
     * A null value skips the let block, so the trailing !! makes invoke throw
     * NullPointerException.
     */
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = (if (value == null || !isSpecialValue(value)) {
        value?.let { raw ->
            FirebaseEncoderImpl(EncodeSettingsImpl.Builder().also { it.copyFrom(builder) }.buildEncodeSettings()).also {
                // String.serializer() is tried first; the type-based choice runs only if obtaining
                // it throws.
                it.encodeSerializableValue(kotlin.runCatching { String.serializer() }.getOrElse {
                    // Sets reuse the list serializer; other types need a serializer for their
                    // runtime class.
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
    })!!
}
