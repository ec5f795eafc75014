/*
 * Data shared by both jobs: bucket, object name or prefix, local file or folder, and the progress
 * listener.
 */
package com.garmerex.lush.feeder.cloudstorage.model

import com.garmerex.lush.feeder.cloudstorage.CloudStorageProgress
import java.io.File

abstract class Request(val bucketName: String,
                       val bucketFolderName: String,
                       val fileFolder: File,
                       val listenerProgress: CloudStorageProgress)
