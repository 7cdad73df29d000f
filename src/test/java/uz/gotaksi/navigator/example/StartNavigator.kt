/*
 * Starts the navigator example under Robolectric as a device would (application, activity resumed,
 * content composed), feeds a GPS fix, waits for the route and prints the text the screen shows.
 */
package uz.gotaksi.navigator.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = NavExampleApp::class)
class StartNavigator {
    @get:Rule val compose = createAndroidComposeRule<NavExampleActivity>()

    @Test fun start() {
        val nav = NavExample(compose)
        nav.fix(41.0224, 71.8414)
        nav.waitFor { nav.vm.navigating.value }
        println("=== Navigator example: what the screen shows ===")
        println(nav.screenText().joinToString("\n"))
        println("route drawn: ${nav.source("route").size} line(s), car at ${nav.vm.me.value}")
    }
}
