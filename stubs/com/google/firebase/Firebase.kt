/*
 * Stand-in for the Firebase core types (com.google.firebase): the base exception of the Firebase
 * services and the Timestamp that the in-memory Firestore stores for server timestamps.
 */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

/** A point in time, as Firestore stores it. */
data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    companion object {
        @JvmStatic fun now(): Timestamp = System.currentTimeMillis().let { Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000) }
    }
}
