/*
 * Serializable product record holding its ids, category, type, display name, file prefix and SKU
 * list.
 */
package com.garmerex.lush.feeder.model

import java.io.Serializable
import java.util.ArrayList

class Product(val productId: String, val category: String, val productType: String,
              val name: String, val filePrefix: String, val skus: ArrayList<String>):
  Serializable
