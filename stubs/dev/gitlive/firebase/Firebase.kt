/*
 * Stand-in for the common part of the dev.gitlive Firebase Kotlin SDK (dev.gitlive.firebase):
 * the Firebase entry object that `Firebase.auth` / `Firebase.firestore` hang off, and the encode
 * settings its writes take. The SDK's Android variant is not served; this one runs over the
 * in-memory com.google.firebase stand-in.
 */
package dev.gitlive.firebase

import kotlinx.serialization.modules.SerializersModule

object Firebase

interface EncodeSettings {
    val encodeDefaults: Boolean
    val serializersModule: SerializersModule

    interface Builder {
        var encodeDefaults: Boolean
        var serializersModule: SerializersModule
    }
}
