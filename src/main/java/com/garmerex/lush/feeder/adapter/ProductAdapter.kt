/*
 * Binds Product items to ProductHolder rows for the RecyclerView and exposes a lazily created
 * CustomFilter for searching. Both the row count and the binding read products, so whatever list
 * that field holds is what the RecyclerView shows.
 */
package com.garmerex.lush.feeder.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.model.Product
import com.garmerex.lush.feeder.utils.CustomFilter
import com.garmerex.lush.feeder.utils.ItemClickListener
import com.garmerex.lush.feeder.view.ProductHolder

class ProductAdapter(
        internal var products: ArrayList<Product>,
        val clickListener: ItemClickListener
) : RecyclerView.Adapter<ProductHolder>(), Filterable {

    internal var filterList: ArrayList<Product>
    internal var filter: CustomFilter? = null

    /**
     * filterList starts as the very same list object as products, not a copy, and it is the list
     * the filter receives.
     */
    init {
        this.filterList = products
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.product_item, parent, false)
        return ProductHolder(v)
    }

    override fun onBindViewHolder(holder: ProductHolder, position: Int) {
        val product = products[position]
        holder.populate(product)
        holder.itemView.setOnClickListener { clickListener.onItemClick(products[position]) }
    }

    override fun getItemCount(): Int {
        return products.size
    }

    /**
     * The filter is created on the first call and reused afterwards, so every query goes through
     * one CustomFilter instance.
     */
    override fun getFilter(): Filter {
        if (filter == null) {
            filter = CustomFilter(filterList, this)
        }
        return filter as CustomFilter
    }
}
