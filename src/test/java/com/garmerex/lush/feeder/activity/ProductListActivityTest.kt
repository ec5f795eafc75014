/*
 * Tests the product picker on the four products of stubs/product_list.json: each row's title and
 * category, filtering through the search box, and the result handed back on a tap or on the back
 * arrow. shown idles the main looper before reading rows. type waits for the adapter count because
 * the filter works on another thread.
 */
package com.garmerex.lush.feeder.activity

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.ImageView
import android.widget.TextView
import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.manager.ProductsManager
import com.garmerex.lush.feeder.model.Product
import com.garmerex.lush.feeder.utils.Constants
import com.garmerex.lush.feeder.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class ProductListActivityTest {

    private lateinit var activity: ProductListActivity
    private lateinit var list: RecyclerView

    @Before
    fun open() {
        ProductsManager.loadProducts(FileInputStream("stubs/product_list.json"))
        activity = Robolectric.buildActivity(ProductListActivity::class.java).setup().get()
        list = activity.findViewById(R.id.products_list)
    }

    private fun shown(id: Int): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Reads only the child views that are laid out, in screen order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun type(text: String, expectedCount: Int) {
        // Not submitted, so the filter must follow the text changes alone.
        activity.findViewById<SearchView>(R.id.filter).setQuery(text, false)
        waitUntil { list.adapter!!.itemCount == expectedCount }
    }

    @Test
    fun rowsShowEachProduct() {
        assertEquals(listOf("Dragon's Egg", "Honey I Washed The Kids", "Intergalactic", "Sakura"), shown(R.id.title))
        assertEquals(listOf("Shower Gels", "Soaps", "Bath Bombs", "Bath Bombs"), shown(R.id.category))
    }

    @Test
    fun filterNarrowsOnEachKeystrokeClearingShowsAllAndATapReturnsTheFilteredProduct() {
        // Ignoring case, "i" matches Honey I Washed The Kids and Intergalactic but not Dragon's
        // Egg or Sakura.
        type("i", 2)
        assertEquals(listOf("Honey I Washed The Kids", "Intergalactic"), shown(R.id.title))
        type("", 4)
        // Only Intergalactic holds "in"; Kids has no n after its i.
        type("iN", 1)
        assertEquals(listOf("Intergalactic"), shown(R.id.title))
        // Row 0 gives p-415, so the tap reads the filtered list; the full list would give Dragon's
        // Egg.
        list.getChildAt(0).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("p-415", (shadowOf(activity).resultIntent.getSerializableExtra(Constants.PRODUCT_VALUE) as Product).productId)
        // Filtering leaves the shared product list whole.
        assertEquals(4, ProductsManager.products.size)
    }

    @Test
    fun backArrowCancels() {
        activity.findViewById<ImageView>(R.id.back_arrow).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
