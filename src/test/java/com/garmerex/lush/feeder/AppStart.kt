/*
 * Starts the app under Robolectric the way the launcher would and saves a picture of the main
 * screen. The storage stub first gets the product list, the launcher activity comes from the
 * package's launch intent, and the looper runs until that activity finishes. The activity it
 * started is then built from that same intent.
 */
package com.garmerex.lush.feeder

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.garmerex.lush.feeder.activity.MainActivity
import com.garmerex.lush.feeder.stubs.StorageStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Runs the main looper until condition holds, for work that the app hands to other threads. */
fun waitUntil(condition: () -> Boolean) {
    // Waits at most 30 seconds, then fails with "timed out".
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Idling runs the main-thread work that background tasks post, such as their completion
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app's start on this machine, as README tells; not part of the tests. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        StorageStub.put("lens-image-store", "product_list.json", File("stubs/product_list.json").readBytes())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        waitUntil { launcher.isFinishing }
        val next = shadowOf(launcher).nextStartedActivity
        val screen = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = screen.window.decorView.rootView
        // The bitmap is the root view's size, and NATIVE graphics mode makes the drawing real
        // pixels.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // The path is relative to the directory the tests run in.
        val file = File("target/app-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity shows; its screen is saved in ${file.absolutePath}")
    }
}
