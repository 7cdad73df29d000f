/*
 * Publishes the signed-in user's uid on the backend and, for a signed-in user, starts two
 * Firestore listeners in the given scope, stopping those of the previous emission. These listeners
 * keep the global CityZone.current and Tariffs.current flows up to date from each new snapshot.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

internal class AuthUserListener(
    private val backend: ClientBackend,
    private val scope: CoroutineScope
) {
    /** The listeners of the previous user, stopped on each new emission. */
    private val jobs = ArrayList<Job>()

    suspend operator fun invoke(user: FirebaseUser?) {
        // This is set before any listener starts. A null user clears the uid and starts nothing.
        backend._uid.value = user?.uid
        jobs.forEach { it.cancel() }; jobs.clear()
        if (user != null) {
            jobs += scope.launch {
                // A missing city document is passed to fromDoc as an empty map.
                backend.db.collection("settings").document("city").snapshots
                    .catch { }
                    .collect { s ->
                        CityZone.current.value = CityZone.fromDoc(
                            if (s.exists)
                                mapOf(
                                    "lat" to s.num("lat"),
                                    "lng" to s.num("lng"),
                                    "radiusKm" to s.num("radiusKm")
                                )
                            else emptyMap()
                        )
                    }
            }
            jobs += scope.launch {
                backend.db.collection("tariffs").snapshots
                    .catch { }
                    .collect { snap ->
                        val map = Tariffs.default.toMutableMap()
                        // Each snapshot rebuilds the whole map from the defaults, so a class with
                        // no document keeps its default tariff.
                        for (d in snap.documents) {
                            // A document id must match a CarClass name exactly, case included.
                            // Other documents are ignored.
                            val cc = CarClass.entries.firstOrNull { it.name == d.id }
                            if (cc != null)
                                // getValue requires Tariffs.default to hold an entry for every
                                // matched class.
                                map[cc] = Tariffs.fromDoc(backend.tariffFields(d), Tariffs.default.getValue(cc))
                        }
                        Tariffs.current.value = map
                    }
            }
        }
    }
}
