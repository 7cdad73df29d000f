/*
 * Starts the navigator example under Robolectric as a device would (application, activity resumed,
 * content composed), feeds a GPS fix, waits for the route and prints the text the screen shows and
 * the lines in the map's route source (run: mvn -B -q test -Dtest=StartNavigator -Dsurefire.failIfNoSpecifiedTests=false).
 */
package uz.gotaksi.navigator.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = NavExampleApp::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartNavigator {
    @get:Rule val compose = createAndroidComposeRule<NavExampleActivity>()

    @Test fun start() {
        val nav = NavExample(compose)
        nav.waitFor { nav.fix(41.0224, 71.8414); nav.vm.navigating.value }
        println("=== Navigator example: what the screen shows ===")
        println(nav.screenText().joinToString("\n"))
        println("route drawn: ${nav.source("route").size} line(s), car at ${nav.vm.me.value}")
        // Where Robolectric's native graphics can draw the screen, it is also written as a PNG (panels and
        // controls: the MapLibre stand-in draws no map).
        runCatching {
            val view = nav.activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            compose.runOnUiThread { view.draw(Canvas(image)) }
            File("target/navigator.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen image: target/navigator.png")
        }.onFailure { println("no screen image: $it") }
    }
}
