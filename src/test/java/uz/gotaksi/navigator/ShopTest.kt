/*
 * Checks that addShop refuses a name that is too short: the message is set on the view model, the
 * adding flag stays true so the form remains open, and nothing is stored at the point. Shops.start
 * is called first so Shops.items follows the store.
 */
package uz.gotaksi.navigator

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val at = Pt(41.0290, 71.8530)

    @Test
    fun tooShortNameIsRefusedAndTheFormStaysOpen() = runBlocking {
        Shops.start()
        val vm = NavViewModel(app)
        val adding = mutableStateOf(true)
        // " A " has three characters with its spaces, so the refusal shows the length is judged
        // without them.
        addShop(" A ", "shop", "", at, vm, adding)
        assertEquals("Nomi 2\u201360 harf b\u00f6lsin", vm.message.value)
        assertEquals(true, adding.value)
        assertTrue(Shops.items.value.none { it.at == at })
    }
}
