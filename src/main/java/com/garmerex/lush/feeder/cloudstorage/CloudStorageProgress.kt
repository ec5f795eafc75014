/*
 * Callbacks CloudStorage sends from its background thread: a start event, then success or failure.
 */
package com.garmerex.lush.feeder.cloudstorage

interface CloudStorageProgress {

    fun uploading()

    fun downloading()

    fun succeed()

    fun failed(message: String?)

}
