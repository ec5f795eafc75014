/*
 * Loading the same file twice must leave four names, not eight, in name order, so loadProducts
 * replaces the list rather than appending to it.
 */
package com.garmerex.lush.feeder.manager

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.FileInputStream

class ProductsManagerTest {

    @Test
    fun loadProductsReplacesTheListSortedByName() {
        repeat(2) { ProductsManager.loadProducts(FileInputStream("stubs/product_list.json")) }
        assertEquals(listOf("Dragon's Egg", "Honey I Washed The Kids", "Intergalactic", "Sakura"),
                ProductsManager.products.map { it.name })
    }
}
