// Stand-in for the device camera under Robolectric (registered in robolectric.properties): takePicture
// hands the JPEG callback a real 640x480 JPEG, where Robolectric's own ShadowCamera hands an empty array.
package com.garmerex.lush.feeder.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

@Implements(Camera::class)
class CameraStub : ShadowCamera() {

    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.rgb(200, 120, 160))
        val out = ByteArrayOutputStream()
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // Shutter and raw are ignored and jpeg runs at once; a real Camera calls them later, after
        // capture.
        jpeg?.onPictureTaken(out.toByteArray(), camera)
    }
}
