/*
 * The client's start under Robolectric: App and MainActivity come up as Android starts them
 * (Application.onCreate, the activity created, started and resumed, its content composed), with the
 * replacement server of stubs/ behind every server URL. It prints what the screen shows and, where
 * Robolectric's native graphics can draw it, writes target/client-start.png.
 * Run: mvn -B -q test -Dtest=StartClient -Dsurefire.failIfNoSpecifiedTests=false
 */
package uz.gotaksi.client

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartClient {
    @get:Rule(order = 0) val host = ClientHost()
    @get:Rule(order = 1) val screen = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        screen.waitUntil(10_000) { "Kirish" in screen.screenText() }
        println("== The client app shows:")
        screen.screenText().forEach { println("   $it") }
        runCatching {
            val png = File("target/client-start.png")
            val view = screen.activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            screen.runOnUiThread { view.draw(Canvas(image)) }
            png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screen image: ${png.absolutePath}")
        }.onFailure { println("== No screen image: $it") }
    }
}

/**
 * What Android's start sets up before the activity: server URLs, the compose-resources provider,
 * location permission; no one is signed in, as after a fresh install.
 */
class ClientHost : ExternalResource() {
    override fun before() {
        ReplacementServer.start()
        FirebaseAuth.getInstance().signOut()
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "uz.gotaksi.client.resources.AndroidContextProvider")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

/** The texts on screen in composition order: texts, field contents and icon descriptions. */
fun SemanticsNodeInteractionsProvider.screenText(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }
