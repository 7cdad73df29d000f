/*
 * Stand-in for the dev.gitlive Firestore SDK (dev.gitlive.firebase.firestore), over the
 * in-memory com.google.firebase.firestore stand-in: the same store, the calls in the Kotlin form
 * client/data uses (suspend writes, snapshots as Flows, where { } filters, update DSL), with
 * @Serializable classes encoded and decoded through kotlinx.serialization.
 */
package dev.gitlive.firebase.firestore

import com.google.firebase.firestore.SetOptions
import dev.gitlive.firebase.EncodeSettings
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.internal.FieldAndValue
import dev.gitlive.firebase.internal.EncodeSettingsImpl
import dev.gitlive.firebase.internal.FirebaseDecoderImpl
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.decodeValue
import dev.gitlive.firebase.internal.encodeValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer
import com.google.firebase.Timestamp as NativeTimestamp
import com.google.firebase.firestore.CollectionReference as NativeCollectionReference
import com.google.firebase.firestore.DocumentReference as NativeDocumentReference
import com.google.firebase.firestore.DocumentSnapshot as NativeDocumentSnapshot
import com.google.firebase.firestore.FieldValue as NativeFieldValue
import com.google.firebase.firestore.FirebaseFirestore as NativeFirebaseFirestore
import com.google.firebase.firestore.GeoPoint as NativeGeoPoint
import com.google.firebase.firestore.Query as NativeQuery
import com.google.firebase.firestore.QuerySnapshot as NativeQuerySnapshot

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore(NativeFirebaseFirestore.getInstance())

/** Timestamps and geo points pass through the encoder as the native values the store keeps. */
fun isSpecialValue(value: Any) = value is BaseTimestamp || value is GeoPoint ||
    value is NativeFieldValue || value is NativeTimestamp || value is NativeGeoPoint

@JvmName("isSpecial")
fun Any.isSpecialValue() = isSpecialValue(this)

internal fun nativeValue(value: Any): Any = when (value) {
    is Timestamp.ServerTimestamp -> NativeFieldValue.serverTimestamp()
    is Timestamp -> NativeTimestamp(value.seconds, value.nanoseconds)
    is GeoPoint -> NativeGeoPoint(value.latitude, value.longitude)
    else -> value
}

/** The encoder stores special values as they are (isSpecialValue), before any serializer runs. */
private const val ONLY_NATIVE = "written by the Firestore encoder only"

/** A time field: a point in time, or the server's time filled in on write. */
sealed class BaseTimestamp

class Timestamp(val seconds: Long, val nanoseconds: Int) : BaseTimestamp() {
    object ServerTimestamp : BaseTimestamp()
}

object BaseTimestampSerializer : KSerializer<BaseTimestamp> {
    override val descriptor = buildClassSerialDescriptor("Timestamp")
    /**
     * This serializer throws on any encoder, unlike the SDK's, which encodes the value. The
     * encoder here only passes it through as a special value.
     */
    override fun serialize(encoder: Encoder, value: BaseTimestamp) = throw SerializationException(ONLY_NATIVE)
    override fun deserialize(decoder: Decoder): BaseTimestamp =
        ((decoder as FirebaseDecoderImpl).value as NativeTimestamp).let { Timestamp(it.seconds, it.nanoseconds) }
}

@Serializable(with = GeoPointSerializer::class)
class GeoPoint(val latitude: Double, val longitude: Double)

object GeoPointSerializer : KSerializer<GeoPoint> {
    override val descriptor = buildClassSerialDescriptor("GeoPoint")
    override fun serialize(encoder: Encoder, value: GeoPoint) = throw SerializationException(ONLY_NATIVE)
    override fun deserialize(decoder: Decoder): GeoPoint =
        ((decoder as FirebaseDecoderImpl).value as NativeGeoPoint).let { GeoPoint(it.latitude, it.longitude) }
}

/** The data of a write as the store keeps it; maps take their values' runtime types. */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> encodeData(data: T, buildSettings: EncodeSettings.Builder.() -> Unit): Map<String, Any?> =
    encodeValue(if (data is Map<*, *>) null else serializer<T>(), data,
        EncodeSettingsImpl.Builder().apply(buildSettings).buildEncodeSettings()) as Map<String, Any?>

class FirebaseFirestore(val android: NativeFirebaseFirestore) {
    fun collection(collectionPath: String) = CollectionReference(android.collection(collectionPath))
}

class Filter(internal val applyTo: (NativeQuery) -> NativeQuery)

class FilterBuilder : EncodeSettings.Builder by EncodeSettingsImpl.Builder() {
    infix fun String.equalTo(value: Any?): Filter =
        encodeValue(null, value, buildEncodeSettings()).let { v -> Filter { it.whereEqualTo(this, v) } }
    infix fun String.inArray(values: List<Any>): Filter =
        values.map { encodeValue(null, it, buildEncodeSettings()) }.let { vs -> Filter { it.whereIn(this, vs) } }
}

class FieldsAndValuesUpdateDSL : EncodeSettings.Builder by EncodeSettingsImpl.Builder() {
    val fieldsAndValues = mutableListOf<FieldAndValue>()
    fun toEncoded(field: String, value: Any?) = FieldAndValue(field, value)
    infix fun String.to(value: Any?) { fieldsAndValues += toEncoded(this, encodeValue(null, value, buildEncodeSettings())) }
}

/** A live listener as a Flow: each change is delivered, none dropped; collecting again listens anew. */
private fun <N, T> listen(add: ((N?) -> Unit) -> com.google.firebase.firestore.ListenerRegistration, wrap: (N) -> T): Flow<T> =
    callbackFlow {
        // Listener errors are dropped here, and a null snapshot sends nothing. The SDK instead
        // closes the flow with the error.
        val registration = add { if (it != null) trySend(wrap(it)) }
        awaitClose { registration.remove() }
    }.buffer(Channel.UNLIMITED)

enum class Direction { ASCENDING, DESCENDING }

open class Query(open val android: NativeQuery) {
    fun where(builder: FilterBuilder.() -> Filter?): Query = FilterBuilder().builder()?.let { Query(it.applyTo(android)) } ?: this
    fun limit(limit: Number) = Query(android.limit(limit.toLong()))
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(android.orderBy(field, NativeQuery.Direction.valueOf(direction.name)))
    suspend fun get() = QuerySnapshot(android.get().await())
    val snapshots: Flow<QuerySnapshot>
        get() = listen({ l -> android.addSnapshotListener { s, _ -> l(s) } }, ::QuerySnapshot)
}

class CollectionReference(override val android: NativeCollectionReference) : Query(android) {
    fun document(documentPath: String) = DocumentReference(android.document(documentPath))
    suspend inline fun <reified T> add(data: T, buildSettings: EncodeSettings.Builder.() -> Unit = {}) =
        DocumentReference(android.add(encodeData(data, buildSettings)).await())
}

class DocumentReference(val android: NativeDocumentReference) {
    val id: String get() = android.id
    fun collection(collectionPath: String) = CollectionReference(android.collection(collectionPath))
    val snapshots: Flow<DocumentSnapshot>
        get() = listen({ l -> android.addSnapshotListener { s, _ -> l(s) } }, ::DocumentSnapshot)

    suspend inline fun <reified T> set(data: T, merge: Boolean = false, buildSettings: EncodeSettings.Builder.() -> Unit = {}) {
        val encoded = encodeData(data, buildSettings)
        (if (merge) android.set(encoded, SetOptions.merge()) else android.set(encoded)).await()
    }

    suspend fun updateFields(fieldsAndValues: FieldsAndValuesUpdateDSL.() -> Unit) {
        // Field names go to the native update as top-level keys. A dotted name like "a.b" becomes
        // a literal key here, while Firestore treats it as a path into nested maps.
        android.update(FieldsAndValuesUpdateDSL().apply(fieldsAndValues).fieldsAndValues.associate { it.field to it.value }).await()
    }

    suspend fun delete() { android.delete().await() }
}

class QuerySnapshot(val android: NativeQuerySnapshot) {
    val documents get() = android.documents.map(::DocumentSnapshot)
}

class DocumentSnapshot(val android: NativeDocumentSnapshot) {
    val id: String get() = android.id
    val exists: Boolean get() = android.exists()
    inline fun <reified T> get(field: String): T = decodeValue(serializer<T>(), android.get(field))
}
