package com.garmerex.lush.feeder.activity

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.cloudstorage.CloudStorage
import com.garmerex.lush.feeder.cloudstorage.model.PostRequest
import com.garmerex.lush.feeder.manager.ProductsManager
import com.garmerex.lush.feeder.stubs.StorageStub
import com.garmerex.lush.feeder.utils.Constants
import com.garmerex.lush.feeder.view.AutoFitTextureView
import com.garmerex.lush.feeder.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun load() {
        // ProductsManager is shared state, so it is reloaded before each test and every test sees
        // the same four products.
        ProductsManager.loadProducts(FileInputStream("stubs/product_list.json"))
    }

    private fun start(): MainActivity {
        // Granted before setup, so onResume opens the camera and take_photo has one to use.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(main: MainActivity, id: Int) = main.findViewById<Button>(id).performClick()

    private fun status(main: MainActivity) = main.findViewById<TextView>(R.id.status).text.toString()

    /** Runs the picker that main asked for, taps the given row (null: the back arrow) and hands the result back. */
    private fun pick(main: MainActivity, row: Int?) {
        // This is null, and the test fails, if MainActivity started nothing for a result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ProductListActivity::class.java.name, request.intent.component!!.className)
        assertEquals(Constants.PRODUCT_NAME, request.requestCode)
        val picker = Robolectric.buildActivity(ProductListActivity::class.java, request.intent).setup().get()
        // Lets the list lay out its rows before one is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        if (row == null) picker.findViewById<ImageView>(R.id.back_arrow).performClick()
        else picker.findViewById<RecyclerView>(R.id.products_list).getChildAt(row).performClick()
        // On the back arrow the picker's result is RESULT_CANCELED, which onActivityResult
        // ignores.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun squarePreviewAndCameraPermissionIsAskedWhenMissing() {
        // No permission is granted here, so onCreate must request it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(Constants.REQUEST_CAMERA_PERMISSION, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        val preview = main.findViewById<AutoFitTextureView>(R.id.preview)
        assertEquals(preview.measuredWidth, preview.measuredHeight)
        assertThrows(IllegalArgumentException::class.java) { preview.setAspectRatio(-1, Constants.PHOTO_SIZE) }
    }

    @Test
    fun thePickerOpensFirstThenTheProductShowsAndItsPhotoIsASquareJpegInItsFolder() {
        val main = start()
        // With no product yet this opens the picker and saves nothing.
        click(main, R.id.take_photo)
        // Row 2 of the name-sorted list is Intergalactic, whose productId is p-415.
        pick(main, 2)
        click(main, R.id.product)
        // Backing out of the second picker must keep Intergalactic.
        pick(main, null)
        assertEquals("Intergalactic", main.findViewById<Button>(R.id.product).text.toString())
        click(main, R.id.take_photo)
        val photos = File(app.filesDir, "p-415").listFiles()!!
        // One file, not two, shows that the first tap took no photo.
        assertEquals(1, photos.size)
        val jpeg = photos[0].readBytes()
        // A JPEG file starts with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The stub's 640x480 picture must come out PHOTO_SIZE square.
        assertEquals(Constants.PHOTO_SIZE, photo.width)
        assertEquals(Constants.PHOTO_SIZE, photo.height)
    }

    @Test
    fun uploadStoresEachPhotoUnderThePrefixReadableByAll() {
        // Reading buckets also starts the stub server.
        val bucket = StorageStub.buckets.getValue("lens-image-store")
        val main = start()
        click(main, R.id.product)
        // Row 0 is Dragon's Egg, p-207, whose stored names begin with shower/dragon/.
        pick(main, 0)
        repeat(2) { click(main, R.id.take_photo) }
        click(main, R.id.upload)
        // The upload runs off the main thread; waitUntil idles the looper until the success text
        // shows.
        waitUntil { status(main) == app.getString(R.string.upload_succeed) }
        val photos = File(app.filesDir, "p-207").listFiles()!!
        assertEquals(2, photos.size)
        for (photo in photos) {
            val stored = bucket.getValue("shower/dragon/" + photo.name)
            assertArrayEquals(photo.readBytes(), stored.bytes)
            // Each stored object must carry one ACL entry that lets all users read it.
            assertEquals(listOf(mapOf("entity" to "allUsers", "role" to "READER")), stored.metadata["acl"])
        }
    }

    @Test
    fun uploadToABucketThatIsMissingCountsTheFailures() {
        StorageStub.buckets // starts the stand-in, so the upload meets a 404, not a refused connection
        val main = start()
        // One file in a bucket that does not exist, so the single upload fails and failed reports
        // the count.
        val folder = File(app.filesDir, "photos").apply { mkdirs() }
        File(folder, "a.jpg").writeText("photo")
        CloudStorage(app).execute(PostRequest("no-such-bucket", "x/", folder, main))
        waitUntil { status(main) == "Uploaded 0 / 1" }
    }
}
