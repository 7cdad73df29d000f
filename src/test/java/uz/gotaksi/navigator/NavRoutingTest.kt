package uz.gotaksi.navigator

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavRoutingTest {
    @Test
    fun routeFollowsTheHeadingWithStepsFromTheTurns() {
        ReplacementServer.start()
        val from = Pt(41.0304, 71.8450); val to = Pt(41.0350, 71.8564)
        val east = runBlocking { NavRouting.route(from, to, 90f) }!!
        // Straight through the central roundabout (second exit), left into Guliston ko'chasi, arrive.
        assertEquals(listOf(null, "round2", "left", "arrive"), east.steps.map { it.action })
        assertEquals("Guliston ko'chasi", east.steps[2].name)
        assertTrue(east.steps.zipWithNext().all { (a, b) -> a.along <= b.along })
        // Heading west the route has to start away from the target, so it is longer.
        val west = runBlocking { NavRouting.route(from, to, 270f) }!!
        assertTrue(west.meters > east.meters + 400)
    }
}
