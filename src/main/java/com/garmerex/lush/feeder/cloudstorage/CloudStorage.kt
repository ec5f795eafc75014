/*
 * Runs one Google Cloud Storage upload or download off the main thread as an AsyncTask, signing in
 * with service-account credentials from an app asset and a host from string resources. Only the
 * first Request given to execute is used. A PostRequest walks its local folder recursively and
 * uploads each file with public read access, while a GetRequest copies one object into a local
 * file. The request's listener hears a start call, then succeed or failed, all from the background
 * thread. The file counters are fields of the task and are never reset.
 */
package com.garmerex.lush.feeder.cloudstorage

import android.content.Context
import android.os.AsyncTask
import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.cloudstorage.model.GetRequest
import com.garmerex.lush.feeder.cloudstorage.model.PostRequest
import com.garmerex.lush.feeder.cloudstorage.model.Request
import com.google.auth.oauth2.ServiceAccountCredentials
import com.google.cloud.storage.Acl
import com.google.cloud.storage.BlobInfo
import com.google.cloud.storage.Storage
import com.google.cloud.storage.StorageOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class CloudStorage(val context: Context) : AsyncTask<Request, Void, Void>() {

    /**
     * Set in doInBackground before either helper runs; the helpers must not be called before that.
     */
    private lateinit var storage: Storage
    private lateinit var request: Request
    /**
     * Counts every regular file found, while uploadedFiles counts only creates that returned; five
     * files with one failing create gives "Uploaded 4 / 5".
     */
    private var totalFiles = 0
    private var uploadedFiles = 0

    override fun doInBackground(vararg params: Request): Void? {

        // An empty params array makes first() throw NoSuchElementException.
        request = params.first()

        // Service account credentials are bundled as an app asset
        val credentialsStream = context.assets.open("lens-upload-bucket.json")

        // use closes the asset stream as soon as the credentials are parsed.
        val options = StorageOptions.newBuilder().setCredentials(credentialsStream.use { ServiceAccountCredentials.fromStream(it) })
                .setHost(context.getString(R.string.storage_host)).build()
        storage = options.service

        if (request is PostRequest) {
            request.listenerProgress.uploading()
            uploadFolder(request.fileFolder)

            // Any file that failed to upload leaves the counters unequal
            if (totalFiles == uploadedFiles) {
                request.listenerProgress.succeed()
            } else {
                request.listenerProgress.failed("Uploaded $uploadedFiles / $totalFiles")
            }
        } else if (request is GetRequest) {
            request.listenerProgress.downloading()
            try {
                // For a download, fileFolder is the destination file and bucketFolderName is the
                // full object name.
                downloadFile(request.fileFolder, request.bucketName, request.bucketFolderName)
            } catch (e: Exception) {
                request.listenerProgress.failed(e.message)
                return null
            }
            // Reached only if the download threw nothing
            request.listenerProgress.succeed()
        }

        return null
    }

    private fun downloadFile(destinationPath: File, bucket: String, folder: String) {
        // A missing object leads to an exception here or on the next line, which doInBackground
        // reports through failed.
        val blob = storage.get(bucket, folder)
        val reader = blob.reader()

        val out = FileOutputStream(destinationPath)
        val channel = out.channel
        // Copies blob.size bytes starting at position 0, then closes both the reader and the file
        // stream.
        reader.use { out.use { channel.transferFrom(reader, 0, blob.size) } }
    }

    private fun uploadFile(file: File, bucket: String, folder: String): String {

        try {
            // The object name joins the prefix and the file name with no separator, so "shots/"
            // plus "a.jpg" gives "shots/a.jpg"; files from subfolders land flat under the same
            // prefix.
            val blobInfo = FileInputStream(file).use { storage.create(
                    BlobInfo
                            .newBuilder(bucket, folder + file.name)
                            .setAcl(listOf(Acl.of(Acl.User.ofAllUsers(), Acl.Role.READER)))
                            .build(),
                    it
            ) }

            uploadedFiles++
            return blobInfo.mediaLink
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed create returns an empty string and leaves uploadedFiles unchanged.
            return ""
        }

    }

    private fun uploadFolder(folder: File) {

        // The folder must exist and be readable, or listFiles returns null and !! throws.
        folder.listFiles()!!.forEach { file ->
            if (file.isDirectory) {
                uploadFolder(file)
            } else {
                // Counted before the attempt, so a failure shows up as a gap between the two
                // counters.
                totalFiles++

                try {
                    uploadFile(file.absoluteFile, request.bucketName, request.bucketFolderName)
                } catch (e: Exception) {
                    request.listenerProgress.failed(e.message)
                }

            }
        }

    }

}
