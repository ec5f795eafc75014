/*
 * Shows every cached product in a searchable list and returns the one the user taps to the
 * activity that started this one. The RecyclerView adapter is built over ProductsManager.products.
 * Each text change in the SearchView is passed to the adapter's filter, and the back arrow closes
 * the screen without setting a result.
 */
package com.garmerex.lush.feeder.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.ImageView

import com.garmerex.lush.feeder.R
import com.garmerex.lush.feeder.adapter.ProductAdapter
import com.garmerex.lush.feeder.manager.ProductsManager
import com.garmerex.lush.feeder.model.Product
import com.garmerex.lush.feeder.utils.Constants
import com.garmerex.lush.feeder.utils.ItemClickListener

class ProductListActivity : AppCompatActivity(), ItemClickListener {

    private val products = ArrayList<Product>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_list_view)

        val mLayoutManager = LinearLayoutManager(this)
        val list = findViewById<RecyclerView>(R.id.products_list)
        list.layoutManager = mLayoutManager

        list.addItemDecoration(DividerItemDecoration(this, mLayoutManager.orientation))
        val adapter = ProductAdapter(ProductsManager.products, this)
        list.adapter = adapter

        (findViewById<SearchView>(R.id.filter)).setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Returning false leaves submit handling to the SearchView default. Filtering already
            // happens as the text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.getFilter().filter(newText)
                return false
            }
        })
        (findViewById<ImageView>(R.id.back_arrow)).setOnClickListener {
            finish()
        }
    }

    /**
     * The adapter's row click listener calls this. It puts the product into the result intent with
     * RESULT_OK and closes, so only a row tap ends this screen with OK.
     */
    override fun onItemClick(product: Product) {
        val intent = Intent()
        // The caller reads this extra under Constants.PRODUCT_VALUE.
        intent.putExtra(Constants.PRODUCT_VALUE, product)
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
