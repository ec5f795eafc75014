/*
 * Checks the startup screen. On the first launch it downloads product_list.json from the storage
 * stub, stores it, sets the product_list_download flag to false and opens MainActivity. Later
 * launches read the stored file instead. A missing object or no network shows the failure panel
 * and leaves the flag set, so the next launch downloads again.
 */
package com.garmerex.lush.feeder.activity

import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.manager.ProductsManager
import com.garmerex.lush.feeder.stubs.StorageStub
import com.garmerex.lush.feeder.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProductDownloaderActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the product_list_download flag; when it is unset it reads as true, which means a
     * download is due.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun firstLaunchDownloadsTheListThenOpensMainActivity() {
        StorageStub.put("lens-image-store", "product_list.json", File("stubs/product_list.json").readBytes())
        val activity = Robolectric.buildActivity(ProductDownloaderActivity::class.java).setup().get()
        // The download runs off the main thread, and the activity finishes once it has started
        // MainActivity.
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A finished download leaves the bar at 100.
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progress_downloading).progress)
        assertFalse(preferences.getBoolean("product_list_download", true))
        assertEquals(listOf("Dragon's Egg", "Honey I Washed The Kids", "Intergalactic", "Sakura"),
                ProductsManager.products.map { it.name })
    }

    @Test
    fun laterLaunchReadsTheSavedListWithoutDownloading() {
        // The flag set to false plus a stored file means no download; the single product Karma
        // proves the file was read rather than the stub's list.
        preferences.edit().putBoolean("product_list_download", false).apply()
        File(app.filesDir, "product_list.json").writeText("""[{"name": "Karma"}]""")
        val activity = Robolectric.buildActivity(ProductDownloaderActivity::class.java).setup().get()
        // Finishes during setup with no waiting, because nothing runs in the background.
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("Karma"), ProductsManager.products.map { it.name })
    }

    @Test
    fun withoutNetworkOrTheListTheFailureShowsAndTheNextLaunchTriesAgain() {
        // Without the object the download meets a 404 and shows the failure panel.
        StorageStub.buckets.getValue("lens-image-store").remove("product_list.json")
        val missing = Robolectric.buildActivity(ProductDownloaderActivity::class.java).setup().get()
        waitUntil { missing.findViewById<View>(R.id.downloading_failed_container).visibility == View.VISIBLE }
        // With no active network the second launch fails at once, with the internet_access reason,
        // before any download.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(ProductDownloaderActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.downloading_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.downloading_failed_container).visibility)
        assertEquals(app.getString(R.string.internet_access), activity.findViewById<TextView>(R.id.fail_reason).text.toString())
        // The flag stays true after failures, so the next launch tries again.
        assertTrue(preferences.getBoolean("product_list_download", true))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
