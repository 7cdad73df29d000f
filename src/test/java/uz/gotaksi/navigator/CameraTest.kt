/*
 * Checks Cameras against the Firestore "cameras" collection. addCamera must not store a second
 * camera within 40 m of one already there. A document written under another uid must reach
 * Cameras.near with mine false and its own limit. A camera removed through removeCameraAndNotify
 * must stay out of Cameras.items after the collection changes again. Each test calls Cameras.start
 * first so the shared list is followed.
 */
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

    /**
     * Counts only documents whose coordinates equal the point exactly; nearby ones are not
     * included.
     */
    private suspend fun storedAt(at: Pt) = cameras.get().await().documents
        .filter { it.getDouble("lat") == at.lat && it.getDouble("lng") == at.lng }

    @Test
    fun aCameraWithin40mIsNotStoredTwiceAndAnotherDevicesCameraArrives() = runBlocking {
        Cameras.start(app)
        val at = Pt(41.0250, 71.8600)
        val vm = NavViewModel(app)
        addCamera(vm, app, at)
        // 41.0252 is 0.0002° of latitude, about 22 m, north of at, inside the 40 m range, so both
        // counts together must come to one.
        addCamera(vm, app, Pt(41.0252, 71.8600))
        assertEquals(1, storedAt(at).size + storedAt(Pt(41.0252, 71.8600)).size)

        val theirs = Pt(41.0380, 71.8450)
        cameras.add(mapOf("lat" to theirs.lat, "lng" to theirs.lng, "limit" to 50, "uid" to "other-device")).await()
        val cam = Cameras.near(theirs)!!
        assertFalse(cam.mine)
        assertEquals(50, cam.limit)
    }

    @Test
    fun aRemovedCameraStaysHiddenWhenTheSharedListChanges() = runBlocking {
        Cameras.start(app)
        val at = Pt(41.0200, 71.8700)
        cameras.add(mapOf("lat" to at.lat, "lng" to at.lng, "limit" to 60, "uid" to "other-device")).await()
        removeCameraAndNotify(app, Cameras.near(at)!!, NavViewModel(app))
        // Writing an unrelated document makes the collection deliver a new list; the removed
        // camera must still be absent from it and from near.
        cameras.add(mapOf("lat" to 41.0410, "lng" to 71.8700, "uid" to "other-device")).await()
        assertNull(Cameras.near(at))
        assertTrue(Cameras.items.value.none { Geo.dist(it.at, at) < 15 })
    }
}
