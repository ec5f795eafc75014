/*
 * Keeps one process-wide list of products, parsed from a JSON array with Gson and sorted by name.
 */
package com.garmerex.lush.feeder.manager

import com.garmerex.lush.feeder.model.Product
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.io.InputStreamReader

object ProductsManager {

    val products = ArrayList<Product>()

    fun loadProducts(inputStream: InputStream) {

        // Clearing first makes each load replace the list instead of appending to it.
        products.clear()
        products.addAll(
                Gson()
                        .fromJson(InputStreamReader(inputStream), object : TypeToken<ArrayList<Product>>() {}.type)
        )
        // String.compareTo is case-sensitive, so "Zest" sorts before "apple".
        products.sortWith(Comparator { product, product1 -> product.name.compareTo(product1.name) })
    }

}
