/*
 * Shared app constants, reachable through the companion object as Constants.NAME.
 */
package com.garmerex.lush.feeder.utils

class Constants {

  companion object {
    val REQUEST_CAMERA_PERMISSION = 200
    val PHOTO_SIZE = 800
    val PRODUCT_NAME = 1221
    val PRODUCT_VALUE = "product_value"
  }

}
