/*
 * performFiltering builds a new list on Filter's worker thread, and publishResults hands that list
 * to the adapter, so filterList must stay the full product list. A null constraint counts as empty
 * text.
 */
package com.garmerex.lush.feeder.utils

import android.widget.Filter
import com.garmerex.lush.feeder.adapter.ProductAdapter
import com.garmerex.lush.feeder.model.Product

/**
 * Keeps the products of filterList whose name contains the typed text, ignoring case, and shows
 * them in the adapter. filterList itself is never changed.
 */
class CustomFilter(private val filterList: ArrayList<Product>, private val adapter: ProductAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // Every name contains the empty string, so clearing the text keeps every product; "iN"
        // matches "Intergalactic".
        val filtered = ArrayList(filterList.filter { it.name.contains(constraint ?: "", ignoreCase = true) })
        val results = FilterResults()
        results.values = filtered
        results.count = filtered.size
        return results
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.products = results.values as ArrayList<Product>
        adapter.notifyDataSetChanged()
    }
}
