/*
 * Row holder that shows a Product's name and category in the item's title and category TextViews.
 */
package com.garmerex.lush.feeder.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.model.Product

class ProductHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

  /**
   * Looks both views up on each bind. The item layout must hold TextViews with these ids, or the
   * casts fail.
   */
  fun populate(product: Product) {
    val name = itemView.findViewById(R.id.title) as TextView
    val category = itemView.findViewById(R.id.category) as TextView
    name.setText(product.name)
    category.text = product.category
  }
}
