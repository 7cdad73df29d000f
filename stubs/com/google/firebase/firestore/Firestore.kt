/*
 * Stand-in for Cloud Firestore's Android SDK (com.google.firebase.firestore): one in-memory
 * database for the whole process, seeded once from stubs/firebase-seed.json. Documents live under
 * their full path ("users/u1/cards/c1"); collections and sub-collections are the paths' parents.
 * Writes (set, set with merge, update, add, delete) finish at once and return completed Tasks of
 * the real play-services-tasks; every snapshot listener is called on the writing thread after each
 * write that changes what it watches. The dev.gitlive stand-in runs over this layer, so both share
 * the data.
 */
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.io.File
import java.util.TreeMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

/** A value the server fills in; only the server timestamp is used. */
abstract class FieldValue private constructor() {
    private object ServerTimestamp : FieldValue()
    companion object { @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp }
}

data class GeoPoint(val latitude: Double, val longitude: Double)

class SetOptions private constructor() {
    companion object { private val MERGE = SetOptions(); @JvmStatic fun merge(): SetOptions = MERGE }
}

/** The in-memory database: document path -> fields, and the listeners to call after each write. */
internal object Store {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watchers = LinkedHashSet<() -> Unit>()

    init {
        val file = File("stubs/firebase-seed.json")
        if (file.exists()) Json.parseToJsonElement(file.readText()).let { it as JsonObject }.forEach { (path, fields) ->
            @Suppress("UNCHECKED_CAST")
            docs[path] = fromJson(fields) as Map<String, Any?>
        } else Log.w("Firestore", "no seed file at ${file.absolutePath}: the store starts empty")
    }

    /** "@now" in the seed stands for the load time in milliseconds (e.g. a driver's last report). */
    private fun fromJson(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValues { fromJson(it.value) }
        is JsonArray -> e.map(::fromJson)
        is JsonPrimitive -> when {
            e.isString -> if (e.content == "@now") System.currentTimeMillis() else e.content
            e.booleanOrNull != null -> e.booleanOrNull
            else -> e.content.toLongOrNull() ?: e.content.toDouble()
        }
    }

    fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** The direct children of a collection, ordered by id. */
    fun children(collection: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.subMap("$collection/", "${collection}0").entries
            .filter { it.key.indexOf('/', collection.length + 1) < 0 }
            .map { it.key to it.value }
    }

    /** null deletes; [change] gets the old fields (null when absent) and returns the new ones. */
    fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val toCall = synchronized(this) {
            val next = change(docs[path])
            if (next == null) docs.remove(path) else docs[path] = next
            watchers.toList()
        }
        toCall.forEach { it() }
    }

    /** [check] compares what it watches with what it saw last; one call at a time per listener. */
    fun watch(check: () -> Unit): ListenerRegistration {
        val guarded: () -> Unit = { synchronized(check) { check() } }
        synchronized(this) { watchers += guarded }
        guarded()
        return ListenerRegistration { synchronized(this) { watchers -= guarded } }
    }
}

/** What Firestore keeps: whole numbers as Long, Float as Double, server timestamps filled in. */
private fun stored(v: Any?): Any? = when (v) {
    is FieldValue -> Timestamp.now()
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Map<*, *> -> v.entries.associate { it.key.toString() to stored(it.value) }
    is Iterable<*> -> v.map(::stored)
    is Array<*> -> v.map(::stored)
    else -> v
}

private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = old + new.mapValues { (k, v) ->
    val o = old[k]
    @Suppress("UNCHECKED_CAST")
    if (o is Map<*, *> && v is Map<*, *>) merged(o as Map<String, Any?>, v as Map<String, Any?>) else v
}

private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

private fun done(): Task<Void> = Tasks.forResult(null)

private val idChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)
    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists() = data != null
    fun getData(): Map<String, Any?>? = data
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as? String
    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, Store.read(path)))

    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Void> = done().also { Store.write(path) { stored(data) as Map<String, Any?> } }

    @Suppress("UNCHECKED_CAST")
    fun set(data: Any, options: SetOptions): Task<Void> =
        done().also { Store.write(path) { old -> merged(old.orEmpty(), stored(data) as Map<String, Any?>) } }

    /** Like the server, an update of a missing document fails. */
    @Suppress("UNCHECKED_CAST")
    fun update(data: Map<String, Any?>): Task<Void> {
        if (Store.read(path) == null) return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: no document $path"))
        Store.write(path) { old -> old.orEmpty() + stored(data) as Map<String, Any?> }
        return done()
    }

    fun delete(): Task<Void> = done().also { Store.write(path) { null } }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        var last: Any? = Unit
        return Store.watch {
            val data = Store.read(path)
            if (data != last) { last = data; listener.onEvent(DocumentSnapshot(this, data), null) }
        }
    }
}

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
    private val order: Comparator<Map<String, Any?>>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }
    private fun with(filter: (Map<String, Any?>) -> Boolean) = Query(collectionPath, filters + filter, max, order)
    fun whereEqualTo(field: String, value: Any?): Query = stored(value).let { v -> with { same(it[field], v) } }
    fun whereIn(field: String, values: List<Any?>): Query = values.map(::stored).let { vs -> with { d -> vs.any { same(d[field], it) } } }
    fun limit(limit: Long): Query = Query(collectionPath, filters, limit, order)
    /** Documents without the field drop out; numbers compare by value, other values by their own order. */
    @Suppress("UNCHECKED_CAST")
    fun orderBy(field: String, direction: Direction): Query {
        val by = Comparator<Map<String, Any?>> { a, b -> val x = a[field]; val y = b[field]
            if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else (x as Comparable<Any>).compareTo(y as Any) }
        return Query(collectionPath, filters + { it[field] != null }, max, if (direction == Direction.ASCENDING) by else by.reversed())
    }

    private fun run() = QuerySnapshot(Store.children(collectionPath)
        .filter { (_, data) -> filters.all { it(data) } }.let { docs -> if (order == null) docs else docs.sortedWith(compareBy(order) { it.second }) }
        .take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        .map { (path, data) -> DocumentSnapshot(DocumentReference(path), data) })

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: Any? = Unit
        return Store.watch {
            val snap = run()
            val seen = snap.documents.map { it.id to it.getData() }
            if (seen != last) { last = seen; listener.onEvent(snap, null) }
        }
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    val id: String get() = collectionPath.substringAfterLast('/')
    fun document(documentPath: String) = DocumentReference("$collectionPath/$documentPath")
    fun document() = document((1..20).map { idChars.random() }.joinToString(""))
    fun add(data: Any): Task<DocumentReference> = document().let { ref -> ref.set(data); Tasks.forResult(ref) }
}
