/*
 * Builds one encoded field update for the DSL: the stored value is encoded when invoked, then
 * paired with key through toEncoded.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.FieldsAndValuesUpdateDSL
import dev.gitlive.firebase.firestore.internal.FieldAndValue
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

/** Baho yangilanishidagi `to` maydon qiymatini Firestore formatiga kodlaydi. */
@OptIn(InternalSerializationApi::class)
@Suppress("COMPLEXITY", "KotlinConstantConditions")
internal class RateFieldEncoder(private val dsl: FieldsAndValuesUpdateDSL, private val key: String, private val value: Any?) : () -> FieldAndValue {
    override fun invoke(): FieldAndValue {
        // Special values skip encoding and stay as they are; null stays null without an encoder
        // being created.
        val encoded = if (value != null && isSpecialValue(value)) {
            value
        } else {
            // Encode settings are copied from the DSL, so the value is encoded with the same
            // settings as the rest of the update.
            EncodeSettingsImpl.Builder().apply { copyFrom(dsl) }.buildEncodeSettings().let { encodeSettings ->
                if (value != null) {
                    FirebaseEncoderImpl(encodeSettings).let { encoder ->
                        encoder.encodeSerializableValue(runCatching<SerializationStrategy<*>> { serializer<Long>() }.getOrElse {
                            when (value) {
                                is Map<*, *> -> FirebaseMapSerializer()
                                is List<*> -> FirebaseListSerializer()
                                is Set<*> -> FirebaseListSerializer()
                                else -> value::class.serializer()
                            }
                        } as SerializationStrategy<Any>, value)
                        encoder.value
                    }
                } else null
            }
        }
        return dsl.toEncoded(key, encoded)
    }
}
