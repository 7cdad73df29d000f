/*
 * Stand-in for the dev.gitlive SDK's encoding internals (dev.gitlive.firebase.internal): turns
 * values into what the store keeps (Map / List / String / Long / Double / Boolean / null and the
 * native special values) through kotlinx.serialization, and back. Called by the stand-in's
 * firestore layer and by the app's inlined encoder classes (client/data Encoded*, *Encoder).
 */
@file:OptIn(ExperimentalSerializationApi::class)

package dev.gitlive.firebase.internal

import dev.gitlive.firebase.EncodeSettings
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.firestore.nativeValue
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

data class EncodeSettingsImpl(
    override val encodeDefaults: Boolean,
    override val serializersModule: SerializersModule,
) : EncodeSettings {
    class Builder : EncodeSettings.Builder {
        override var encodeDefaults = true
        override var serializersModule: SerializersModule = EmptySerializersModule()
    }
}

fun EncodeSettings.Builder.buildEncodeSettings(): EncodeSettings = EncodeSettingsImpl(encodeDefaults, serializersModule)

fun EncodeSettings.Builder.copyFrom(other: EncodeSettings.Builder) {
    encodeDefaults = other.encodeDefaults
    serializersModule = other.serializersModule
}

/** [strategy] is the static type's serializer when there is one; else the value's runtime type picks it. */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
fun encodeValue(strategy: SerializationStrategy<*>?, value: Any?, settings: EncodeSettings): Any? = when {
    value == null -> null
    isSpecialValue(value) -> nativeValue(value)
    else -> FirebaseEncoderImpl(settings).also {
        val byType = when (value) {
            is Map<*, *> -> FirebaseMapSerializer()
            is List<*>, is Set<*> -> FirebaseListSerializer()
            else -> strategy ?: value::class.serializer()
        }
        it.encodeSerializableValue(byType as SerializationStrategy<Any>, value)
    }.value
}

fun <T> decodeValue(strategy: DeserializationStrategy<T>, value: Any?): T =
    FirebaseDecoderImpl(value).decodeSerializableValue(strategy)

/** Writes one value tree; [value] holds the result. */
open class FirebaseEncoderImpl(internal val settings: EncodeSettings) : AbstractEncoder() {
    var value: Any? = null
    override val serializersModule get() = settings.serializersModule

    internal open fun put(v: Any?) { value = v }
    override fun encodeValue(value: Any) = put(value)
    override fun encodeNull() = put(null)
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = put(enumDescriptor.getElementName(index))
    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) =
        if (value != null && isSpecialValue(value)) put(nativeValue(value)) else super.encodeSerializableValue(serializer, value)
    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder = Structure(settings, descriptor.kind, ::put)
    override fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int) = settings.encodeDefaults

    private class Structure(settings: EncodeSettings, private val kind: Any, private val done: (Any?) -> Unit) : FirebaseEncoderImpl(settings) {
        private val map = LinkedHashMap<String, Any?>()
        private val list = ArrayList<Any?>()
        private var key = ""
        private var keyNext = true

        override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
            if (kind != StructureKind.LIST && kind != StructureKind.MAP) key = descriptor.getElementName(index)
            return true
        }
        override fun put(v: Any?) {
            when {
                kind == StructureKind.LIST -> list += v
                kind == StructureKind.MAP && keyNext -> { key = v.toString(); keyNext = false }
                else -> { map[key] = v; keyNext = true }
            }
        }
        override fun endStructure(descriptor: SerialDescriptor) = done(if (kind == StructureKind.LIST) list else map)
    }
}

/** Reads one value tree; [value] is the part being read. */
open class FirebaseDecoderImpl(private val tree: Any?) : AbstractDecoder() {
    open val value: Any? get() = tree
    /**
     * Decoding here takes no settings and its serializers module is always empty, so contextual
     * serializers registered in a module are never found when reading; the SDK's decoding instead
     * takes decode settings that carry a serializers module.
     */
    override val serializersModule: SerializersModule = EmptySerializersModule()

    override fun decodeValue(): Any = value!!
    override fun decodeNotNullMark() = value != null
    override fun decodeString() = value as String
    override fun decodeBoolean() = value as Boolean
    override fun decodeLong() = (value as Number).toLong()
    override fun decodeInt() = (value as Number).toInt()
    override fun decodeDouble() = (value as Number).toDouble()
    override fun decodeFloat() = (value as Number).toFloat()
    override fun decodeEnum(enumDescriptor: SerialDescriptor) = enumDescriptor.getElementIndex(value as String)
    override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = Structure(value, descriptor)

    private class Structure(private val container: Any?, private val descriptor: SerialDescriptor) : FirebaseDecoderImpl(null) {
        private val list = container as? List<*>
        private val entries = (container as? Map<*, *>)?.entries?.toList()
        private var at = -1
        override val value: Any?
            get() = when (descriptor.kind) {
                StructureKind.LIST -> list!![at]
                StructureKind.MAP -> entries!![at / 2].let { if (at % 2 == 0) it.key else it.value }
                else -> (container as Map<*, *>)[descriptor.getElementName(at)]
            }

        override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
            at++
            val size = when (descriptor.kind) {
                StructureKind.LIST -> list!!.size
                StructureKind.MAP -> entries!!.size * 2
                else -> {
                    val map = container as Map<*, *>
                    while (at < descriptor.elementsCount && !map.containsKey(descriptor.getElementName(at))) at++
                    descriptor.elementsCount
                }
            }
            return if (at < size) at else CompositeDecoder.DECODE_DONE
        }
    }
}

/** Maps whose values have no static type: each value is encoded by its runtime type. */
class FirebaseMapSerializer : KSerializer<Map<String, Any?>> {
    override val descriptor = buildClassSerialDescriptor("FirebaseMap")
    override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
        val e = encoder as FirebaseEncoderImpl
        e.put(value.entries.associate { it.key to encodeValue(null, it.value, e.settings) })
    }
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder) = (decoder as FirebaseDecoderImpl).value as Map<String, Any?>
}

/** Lists and sets whose elements have no static type. */
class FirebaseListSerializer : KSerializer<Iterable<Any?>> {
    override val descriptor = buildClassSerialDescriptor("FirebaseList")
    override fun serialize(encoder: Encoder, value: Iterable<Any?>) {
        val e = encoder as FirebaseEncoderImpl
        e.put(value.map { encodeValue(null, it, e.settings) })
    }
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder) = (decoder as FirebaseDecoderImpl).value as List<Any?>
}
