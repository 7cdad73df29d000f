/*
 * Produces the Firestore-encoded form of an equalTo filter value when invoked, using encode
 * settings copied from the FilterBuilder.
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
import kotlinx.serialization.serializer

/** `equalTo` filtri qiymatini Firestore formatiga kodlaydi; maxsus qiymatlar o'zgarishsiz qaytadi. */
@OptIn(InternalSerializationApi::class)
@Suppress("COMPLEXITY", "KotlinConstantConditions")
internal class EncodedEqualToValue(private val value: Any?, private val builder: FilterBuilder) : () -> Any? {
    /**
     * Special values return unchanged and null yields null; anything else passes through
     * FirebaseEncoderImpl, and the encoder's resulting value is returned.
     */
    override fun invoke(): Any? =
        if (value != null && isSpecialValue(value)) {
            value
        } else {
            // Settings are copied from the builder, so the value is encoded with the same
            // configuration as the filter being built.
            EncodeSettingsImpl.Builder().apply { copyFrom(builder) }.buildEncodeSettings().let { encodeSettings ->
                if (value != null) {
                    FirebaseEncoderImpl(encodeSettings).let { encoder ->
                        encoder.encodeSerializableValue(runCatching<SerializationStrategy<*>> { serializer<Boolean>() }.getOrElse {
                            when (value) {
                                is Map<*, *> -> FirebaseMapSerializer()
                                is List<*> -> FirebaseListSerializer()
                                is Set<*> -> FirebaseListSerializer()
                                else -> value::class.serializer()
                            }
                        } as SerializationStrategy<Any>, value)
                        encoder.value
                    }
                } else {
                    null
                }
            }
        }
}
