/*
 * Runs at startup to make sure the product list file is on the device before the main screen
 * opens. onCreate picks a storage location, then does one of three things: asks CloudStorage to
 * fetch the file, reports that there is no connection, or moves straight on when an earlier
 * download already succeeded. This activity is passed in as the CloudStorageProgress listener, so
 * succeed, downloading and failed are the callbacks that advance the progress bar or show the
 * failure layout. A shared preference flag records the first successful download.
 * startMainActivity then loads the file into ProductsManager and hands over to MainActivity.
 */
package com.garmerex.lush.feeder.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.cloudstorage.CloudStorage
import com.garmerex.lush.feeder.cloudstorage.CloudStorageProgress
import com.garmerex.lush.feeder.cloudstorage.model.GetRequest
import com.garmerex.lush.feeder.manager.ProductsManager

import java.io.File
import java.io.FileInputStream

class ProductDownloaderActivity : AppCompatActivity(), CloudStorageProgress {

    /**
     * This is both where the download is saved and the file startMainActivity reads. onCreate sets
     * it before either path can use it, since reading a lateinit property before assignment
     * throws.
     */
    private lateinit var filePath: File

    override fun succeed() {
        val productProgress = findViewById<ProgressBar>(R.id.progress_downloading)
        productProgress.progress = 50
        // Once downloading the first time is done, the product list is not downloaded on the next launches
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("product_list_download", false).apply()
        startMainActivity()
    }

    override fun uploading() {
        // Nothing to do here
    }

    override fun failed(message: String?) {
        // The UI changes are posted with runOnUiThread, so they still land on the main thread if
        // the callback arrives from elsewhere. onCreate also calls this method directly for the
        // offline case.
        runOnUiThread {
            val downloadingContainer = findViewById<RelativeLayout>(R.id.downloading_container)
            downloadingContainer.visibility = View.GONE
            val downloadingFailedContainer = findViewById<RelativeLayout>(R.id.downloading_failed_container)
            downloadingFailedContainer.visibility = View.VISIBLE
            if (message == null)
                (findViewById<TextView>(R.id.fail_reason)).text = getString(R.string.fail_downloading_message)
            else
                (findViewById<TextView>(R.id.fail_reason)).text = message
        }
    }

    override fun downloading() {
        val productProgress = findViewById<ProgressBar>(R.id.progress_downloading)
        productProgress.progress = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_downloader_view)
        val productProgress = findViewById<ProgressBar>(R.id.progress_downloading)
        productProgress.progress = 10
        filePath = getAvailableFilesRoot("product_list.json")
        productProgress.progress = 20
        // The flag defaults to true, so a fresh install downloads the list. Only succeed() writes
        // false, and from then on launches skip the network and read the file already on disk.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("product_list_download", true)) {
            if (isNetworkAvailable()) {
                val getRequest = GetRequest("lens-image-store", "product_list.json", filePath, this)
                CloudStorage(baseContext).execute(getRequest)
            } else {
                failed(getString(R.string.internet_access))
            }
        } else {
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        val productProgress = findViewById<ProgressBar>(R.id.progress_downloading)
        productProgress.progress = 100
        // Loading products into cache
        ProductsManager.loadProducts(FileInputStream(filePath))
        // Moving on with the magic
        startActivity(Intent(this, MainActivity::class.java))
        // Killing this activity
        this.finish()
    }

    /**
     * Returns the file inside the first app-specific external directory whose storage is mounted,
     * skipping null entries and unmounted volumes. If none qualifies, or the array is empty, the
     * file goes under the internal filesDir instead. The file itself is not created here.
     */
    private fun getAvailableFilesRoot(fileName: String): File {
        var root: File? = null

        var externalAvailable = false
        val storages = getExternalFilesDirs(null)
        if (storages != null && storages.isNotEmpty()) {
            for (storage in storages) {
                if (storage != null && Environment.MEDIA_MOUNTED == Environment.getStorageState(storage)) {
                    externalAvailable = true
                    root = File(storage, fileName)
                    break
                }
            }
        } else {
            externalAvailable = false
        }

        if (!externalAvailable) {
            root = File(filesDir, fileName)
        }
        return root!!
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected
    }
}
