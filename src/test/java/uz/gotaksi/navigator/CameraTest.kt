package uz.gotaksi.navigator

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cameras = FirebaseFirestore.getInstance().collection("cameras")

    private suspend fun storedAt(at: Pt) = cameras.get().await().documents
        .filter { it.getDouble("lat") == at.lat && it.getDouble("lng") == at.lng }

    @Test
    fun camerasAreSharedBothWaysButNotTwiceInOnePlace() = runBlocking {
        Cameras.start(app)
        val at = Pt(41.0250, 71.8600)
        // another device listens to the same collection
        var seen = emptyList<Double?>()
        val other = cameras.addSnapshotListener { s, _ -> seen = s!!.documents.map { it.getDouble("lat") } }
        val vm = NavViewModel(app).apply { heading.value = 45f; speedLimit.value = 70 }

        addCamera(vm, app, at)
        other.remove()
        val doc = storedAt(at).single()
        assertEquals(70L, doc.getLong("limit"))
        assertTrue(at.lat in seen)
        assertTrue(Cameras.near(Pt(41.0251, 71.8601))!!.mine)

        // a second camera within 40 m is not stored again
        addCamera(vm, app, Pt(41.0252, 71.8600))
        assertEquals(1, storedAt(at).size + storedAt(Pt(41.0252, 71.8600)).size)

        // another device's camera reaches this one
        val theirs = Pt(41.0380, 71.8450)
        cameras.add(mapOf("lat" to theirs.lat, "lng" to theirs.lng, "limit" to 50, "uid" to "other-device")).await()
        val cam = Cameras.near(theirs)!!
        assertFalse(cam.mine)
        assertEquals(50, cam.limit)
    }

    @Test
    fun removedCameraLeavesThisDevicesList() = runBlocking {
        Cameras.start(app)
        val at = Pt(41.0200, 71.8700)
        cameras.add(mapOf("lat" to at.lat, "lng" to at.lng, "limit" to 60, "uid" to "other-device")).await()
        val vm = NavViewModel(app)

        removeCameraAndNotify(app, Cameras.near(at)!!, vm)
        assertEquals("Kamera olib ta\u015flandi", vm.message.value)
        assertNull(Cameras.near(at))
        // stays hidden when the shared list changes again
        cameras.add(mapOf("lat" to 41.0410, "lng" to 71.8700, "uid" to "other-device")).await()
        assertNull(Cameras.near(at))
        assertTrue(Cameras.items.value.none { Geo.dist(it.at, at) < 15 })
    }
}
