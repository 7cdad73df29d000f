/*
 * Lazily encodes an equalTo filter value using the encode settings of its filter builder. invoke
 * returns special values untouched, null as null, and otherwise the encoder's output.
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

/**
 * equalTo filtri uchun qiymatni filtr quruvchisining kodlash sozlamalari bilan kodlaydi;
 * maxsus qiymatlar o‘zgarishsiz, null esa null bo‘lib qaytadi.
 */
class EqualToValueLambda(
    private val value: Any?,
    private val builder: FilterBuilder
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Special values are returned before any settings are built.
        if (value != null && value.isSpecialValue()) return value
        // Fresh encode settings are built from the builder's own via copyFrom.
        val enc = EncodeSettingsImpl.Builder().also { it.copyFrom(builder) }.buildEncodeSettings()
        if (value == null) return null
        val encoder = FirebaseEncoderImpl(enc)
        val ser: SerializationStrategy<Any> = runCatching {
            String.serializer() as SerializationStrategy<Any>
        }.getOrElse {
            // Chooses a serializer by runtime type: maps, and lists or sets, get the Firebase
            // collection serializers, and anything else gets its class's serializer.
            when (value) {
                is Map<*, *> -> FirebaseMapSerializer() as SerializationStrategy<Any>
                is List<*>, is Set<*> -> FirebaseListSerializer() as SerializationStrategy<Any>
                else -> (value::class.serializer() as SerializationStrategy<Any>)
            }
        }
        // The encoder stores the result rather than returning it, so encoder.value is read
        // afterwards.
        encoder.encodeSerializableValue(ser, value)
        return encoder.value
    }
}
