/*
 * Shows a square camera preview and lets the user pick a product, save JPEG photos of it into that
 * product's folder and upload the folder. The product comes back from ProductListActivity through
 * onActivityResult, and both takePhoto and upload open that picker instead while no product is
 * held. The camera is opened in onResume only when the permission is granted and released in
 * onPause. openCamera binds it to the preview texture at once if the texture exists; otherwise
 * onSurfaceTextureAvailable binds it later. Upload progress comes back through the
 * CloudStorageProgress callbacks and is written to the status text.
 */
package com.garmerex.lush.feeder.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.TextureView
import android.widget.Button
import android.widget.TextView

import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.cloudstorage.CloudStorage
import com.garmerex.lush.feeder.cloudstorage.CloudStorageProgress
import com.garmerex.lush.feeder.cloudstorage.model.PostRequest
import com.garmerex.lush.feeder.model.Product
import com.garmerex.lush.feeder.utils.Constants
import com.garmerex.lush.feeder.view.AutoFitTextureView

import java.io.File
import java.io.FileOutputStream

/**
 * Camera screen: the picked product, a square preview, and controls to take its photos and upload
 * them to the bucket.
 */
class MainActivity : AppCompatActivity(), CloudStorageProgress, TextureView.SurfaceTextureListener {

    /**
     * Null until the picker returns a product; it lives only in this field, so a recreated
     * activity starts without one.
     */
    private var product: Product? = null
    /**
     * Null before the permission is granted and while paused, and every use goes through ?., so
     * those calls then do nothing.
     */
    private var camera: Camera? = null
    private lateinit var preview: AutoFitTextureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_view)
        preview = findViewById(R.id.preview)
        // Both sides are PHOTO_SIZE, so the preview has the same 1:1 shape as the saved photos.
        preview.setAspectRatio(Constants.PHOTO_SIZE, Constants.PHOTO_SIZE)
        preview.surfaceTextureListener = this
        findViewById<Button>(R.id.product).setOnClickListener { pickProduct() }
        findViewById<Button>(R.id.take_photo).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.upload).setOnClickListener { upload() }
        // Only asked when missing; the grant itself has no handler here, and the camera opens in
        // onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CAMERA_PERMISSION)
        }
    }

    /**
     * Also runs when the permission dialog closes, so a granted camera opens here.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // Released on every pause so the device camera is free; onResume opens a new one.
        camera?.release()
        camera = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On cancel the product picked before stays.
        if (requestCode == Constants.PRODUCT_NAME && resultCode == Activity.RESULT_OK && data != null) {
            // Throws if the extra is missing or is not a Product, since the cast is not a safe
            // one.
            val picked = data.getSerializableExtra(Constants.PRODUCT_VALUE) as Product
            product = picked
            findViewById<Button>(R.id.product).text = picked.name
        }
    }

    private fun openCamera() {
        camera = Camera.open()
        // If the texture already exists, onSurfaceTextureAvailable will not fire again, so it is
        // called here by hand to start the preview.
        if (preview.isAvailable) {
            onSurfaceTextureAvailable(preview.surfaceTexture, preview.width, preview.height)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        camera?.setPreviewTexture(surface)
        camera?.startPreview()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private fun pickProduct() {
        // PRODUCT_NAME is the request code that onActivityResult checks for.
        startActivityForResult(Intent(this, ProductListActivity::class.java), Constants.PRODUCT_NAME)
    }

    /**
     * Each product keeps its photos in its own folder, named after its productId.
     */
    private fun photoFolder(product: Product) = File(filesDir, product.productId).apply { mkdirs() }

    private fun takePhoto() {
        // With no product yet the picker opens and no picture is taken; the user must tap again
        // after picking.
        val product = product ?: return pickProduct()
        camera?.takePicture(null, null, Camera.PictureCallback { data, camera ->
            val picture = BitmapFactory.decodeByteArray(data, 0, data.size)
            // The full picture is scaled, not cropped, to a square: a 640x480 shot is squeezed to
            // PHOTO_SIZE by PHOTO_SIZE.
            val photo = Bitmap.createScaledBitmap(picture, Constants.PHOTO_SIZE, Constants.PHOTO_SIZE, true)
            // createTempFile gives each photo a new name that starts with photo and ends with
            // .jpg, so earlier photos are never overwritten.
            FileOutputStream(File.createTempFile("photo", ".jpg", photoFolder(product))).use {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // Taking a picture stops the preview.
            camera.startPreview()
        })
    }

    private fun upload() {
        val product = product ?: return pickProduct()
        // Every file in the product's folder goes to the lens-image-store bucket under the
        // product's filePrefix, and this activity receives the progress callbacks.
        CloudStorage(baseContext).execute(PostRequest("lens-image-store", product.filePrefix, photoFolder(product), this))
    }

    private fun showStatus(text: String) {
        // runOnUiThread lets the progress callbacks call this from any thread.
        runOnUiThread { findViewById<TextView>(R.id.status).text = text }
    }

    override fun uploading() = showStatus(getString(R.string.uploading))

    override fun downloading() {
        // Nothing is downloaded here
    }

    override fun succeed() = showStatus(getString(R.string.upload_succeed))

    /**
     * A null message falls back to the generic failure text; the tests expect a count such as
     * Uploaded 0 / 1 here.
     */
    override fun failed(message: String?) = showStatus(message ?: getString(R.string.upload_failed))
}
