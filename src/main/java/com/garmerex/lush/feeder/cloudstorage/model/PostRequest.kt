/*
 * Marks an upload: CloudStorage uploads every file under fileFolder, recursively, to bucketName
 * with the prefix bucketFolderName.
 */
package com.garmerex.lush.feeder.cloudstorage.model

import com.garmerex.lush.feeder.cloudstorage.CloudStorageProgress
import java.io.File

class PostRequest(bucketName: String,
                  bucketFolderName: String,
                  fileFolder: File,
                  listenerProgress: CloudStorageProgress) : Request(bucketName, bucketFolderName, fileFolder, listenerProgress)
