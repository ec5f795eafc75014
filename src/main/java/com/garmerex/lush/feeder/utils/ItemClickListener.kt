/*
 * Callback that receives the Product picked by an item click.
 */
package com.garmerex.lush.feeder.utils

import com.garmerex.lush.feeder.model.Product

interface ItemClickListener {
  fun onItemClick(product: Product)
}
