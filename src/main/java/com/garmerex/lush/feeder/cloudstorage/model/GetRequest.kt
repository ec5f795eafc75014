/*
 * Marks a download: CloudStorage copies object bucketFolderName from bucketName into the single
 * local file fileFolder.
 */
package com.garmerex.lush.feeder.cloudstorage.model

import com.garmerex.lush.feeder.cloudstorage.CloudStorageProgress
import java.io.File

class GetRequest(bucketName: String,
                 bucketFolderName: String,
                 fileFolder: File,
                 listenerProgress: CloudStorageProgress) : Request(bucketName, bucketFolderName, fileFolder, listenerProgress)
