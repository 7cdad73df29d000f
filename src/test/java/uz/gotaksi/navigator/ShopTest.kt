package uz.gotaksi.navigator

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    fun addedShopIsAPoiThatItsOwnerRemoves() = runBlocking {
        Shops.start()
        val vm = NavViewModel(app)
        val adding = mutableStateOf(true)

        addShop("  Non uyi ", "food", " +998 90 123 45 67 ", at, vm, adding)
        assertEquals("D\u00f6koningiz xaritaga q\u00f6\u015fildi \u2014 hamma k\u00f6radi", vm.message.value)
        assertEquals(false, adding.value)
        val poi = Shops.items.value.single { it.at == at }
        assertEquals("food", poi.cat)
        assertEquals("+998 90 123 45 67", poi.phone)
        assertEquals(Shops.myUid.value, poi.uid)

        val selected = mutableStateOf<Poi?>(poi)
        removeShop(poi.shopId!!, vm, selected)
        assertEquals("D\u00f6kon \u00f6\u00e7irildi", vm.message.value)
        assertNull(selected.value)
        assertTrue(Shops.items.value.none { it.at == at })
        assertTrue(FirebaseFirestore.getInstance().collection("shops").document(poi.shopId!!).get().await().exists().not())
    }

    @Test
    fun tooShortNameIsRefusedAndTheFormStaysOpen() = runBlocking {
        Shops.start()
        val vm = NavViewModel(app)
        val adding = mutableStateOf(true)
        addShop(" A ", "shop", "", at, vm, adding)
        assertEquals("Nomi 2\u201360 harf b\u00f6lsin", vm.message.value)
        assertEquals(true, adding.value)
        assertTrue(Shops.items.value.none { it.at == at })
    }
}
